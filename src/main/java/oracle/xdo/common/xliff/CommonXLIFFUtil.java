package oracle.xdo.common.xliff;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.CRC32;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XLIFF helpers shared by the template kinds: reading the trans-units of an XLIFF document, making
 * trans-unit elements and the hash keys used as ids.
 */
public class CommonXLIFFUtil
{
  /** Namespace of XLIFF 1.1 documents. */
  protected static final String XLIFF_NAMESPACE = "urn:oasis:names:tc:xliff:document:1.1";

  /**
   * Reads every trans-unit of the document: id, the text of its first source and of its first
   * target.  A missing or empty target gives the source text (the unit is not translated).
   * @return the units by id
   */
  public static Hashtable<String, TransUnit> XLIFF2TransUnits(XMLDocument xliff)
  {
    Hashtable<String, TransUnit> units = new Hashtable<String, TransUnit>();
    NodeList list = xliff.getElementsByTagNameNS("*", "trans-unit");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element unit = (Element) list.item(i);
      String id = unit.getAttribute("id");
      String source = childText(unit, "source");
      String target = childText(unit, "target");
      if (target == null || target.length() == 0)
        target = source;
      int maxWidth = -1;
      if (unit.getAttribute("maxwidth").length() > 0)
      {
        try
        {
          maxWidth = Integer.parseInt(unit.getAttribute("maxwidth"));
        }
        catch (NumberFormatException e)
        {
          maxWidth = -1;
        }
      }
      units.put(id, new TransUnit(id, source == null ? "" : source, target == null ? "" : target,
                                  maxWidth, childText(unit, "note")));
    }
    return units;
  }

  private static String childText(Element unit, String name)
  {
    NodeList list = unit.getElementsByTagNameNS("*", name);
    for (int i = 0; i < list.getLength(); i++)
    {
      if (list.item(i).getParentNode() == unit)
        return list.item(i).getTextContent();
    }
    return null;
  }

  /**
   * @return the hash key of a text, in hex
   */
  public String hashValueHex(String text)
  {
    return Integer.toHexString(text.hashCode());
  }

  /**
   * @return a second hash of the text (CRC-32 of its UTF-8 bytes), to tell apart texts whose
   *         hashValueHex keys are equal
   */
  public String getHashValue(String text)
  {
    CRC32 crc = new CRC32();
    crc.update(text.getBytes(StandardCharsets.UTF_8));
    return Long.toHexString(crc.getValue());
  }

  /**
   * Makes the trans-unit element of a unit: id, translate yes/no by the properties' rule, the
   * maxwidth when set, source, target and note.
   */
  protected XMLElement makeTransUnit(XMLDocument doc, TransUnit unit, CommonXLIFFProperty props)
  {
    XMLElement el = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "trans-unit");
    el.setAttribute("id", unit.getId());
    el.setAttribute("translate", props.canTranslate(unit.getSourceValue()) ? "yes" : "no");
    if (unit.getMaxWidth() >= 0)
    {
      el.setAttribute("maxwidth", String.valueOf(unit.getMaxWidth()));
      el.setAttribute("size-unit", "char");
    }
    XMLElement source = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "source");
    source.addText(unit.getSourceValue());
    el.appendChild(source);
    XMLElement target = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "target");
    target.addText(unit.getTargetValue());
    el.appendChild(target);
    if (unit.getNote() != null)
    {
      XMLElement note = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "note");
      note.addText(unit.getNote());
      el.appendChild(note);
    }
    return el;
  }
}
