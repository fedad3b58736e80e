package oracle.xdo.template.online.model.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.model.api.XPTDataHandler;
import oracle.xdo.template.online.model.dom.XDONodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads layout templates: the entries of an .xpt (a zip whose layout.xml is the layout), the
 * layout as a template document, and the data paths the layout uses.
 */
public class XPTDataHandlerImpl implements XPTDataHandler
{
  /**
   * The zip entry holding the layout.
   */
  public static final String LAYOUT_ENTRY = "layout.xml";

  private static XPTDataHandler sInstance = null;

  /**
   * Attributes that hold a data path: binding/repeatWith/RepeatSection select, DataType node, the
   * field or column of a filter or condition.
   */
  private static final String[] PATH_ATTRS = { "select", "node", "field", "column" };

  /**
   * Elements whose text is a data path: a Field without binding, a formula parameter, a compared
   * value of type field or node.
   */
  private static final String[] PATH_TEXT_ELEMENTS = { "Field", "parameter", "value" };

  protected XPTDataHandlerImpl()
  {
  }

  public static synchronized XPTDataHandler instance()
  {
    if (sInstance == null)
      sInstance = new XPTDataHandlerImpl();
    return sInstance;
  }

  /**
   * @param in an .xpt
   */
  public Set<String> getUsedDataFields(InputStream in) throws XDOModelException
  {
    return getUsedDataFields(in, true);
  }

  public Set<String> getUsedDataFields(InputStream in, boolean zipped)
    throws XDOModelException
  {
    byte[] layout = zipped ? readLayout(readEntries(in)) : readAll(in);
    XDODocument doc = loadTemplate(layout, new XDONodeFactory(new XDODocument(null)));
    Set<String> fields = new LinkedHashSet<String>();
    collect(doc.getDocumentElement(), fields);
    return fields;
  }

  private static void collect(Element e, Set<String> fields)
  {
    for (String a : PATH_ATTRS)
      addPath(e.getAttribute(a), fields);
    String name = e.getLocalName();
    for (String t : PATH_TEXT_ELEMENTS)
    {
      if (t.equals(name))
      {
        String type = e.getAttribute("type");
        if (!"value".equals(name) || "field".equals(type) || "node".equals(type))
          addPath(ownText(e), fields);
      }
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE)
        collect((Element)c, fields);
    }
  }

  /**
   * Only absolute paths are data paths; current(), relative steps and literals are not.
   */
  private static void addPath(String path, Set<String> fields)
  {
    if (path != null)
    {
      path = path.trim();
      if (path.startsWith("/") && path.length() > 1)
        fields.add(path);
    }
  }

  private static String ownText(Element e)
  {
    StringBuilder sb = new StringBuilder();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(c.getNodeValue());
    }
    return sb.toString();
  }

  /**
   * @return the entries of the zip by name
   */
  public static Map<String,byte[]> readEntries(InputStream in) throws XDOModelException
  {
    Map<String,byte[]> entries = new HashMap<String,byte[]>();
    try
    {
      ZipInputStream zin = new ZipInputStream(in);
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null)
      {
        if (!ze.isDirectory())
          entries.put(ze.getName(), readAll(zin));
      }
    }
    catch (IOException e)
    {
      throw new XDOModelException("Cannot read the template zip", e);
    }
    return entries;
  }

  /**
   * @return the layout.xml entry
   */
  public static byte[] readLayout(Map<String,byte[]> entries) throws XDOModelException
  {
    byte[] layout = entries.get(LAYOUT_ENTRY);
    if (layout == null)
      throw new XDOModelException("The template has no " + LAYOUT_ENTRY, null);
    return layout;
  }

  /**
   * Parses a layout and copies it into the factory's document.
   * @return the template document
   */
  public static XDODocument loadTemplate(byte[] layout, XDONodeFactory factory)
    throws XDOModelException
  {
    DOMParser parser = new DOMParser();
    try
    {
      parser.parse(new ByteArrayInputStream(layout));
    }
    catch (Exception e)
    {
      throw new XDOModelException("Cannot parse the layout: " + e.getMessage(), e);
    }
    return factory.importDocument(parser.getDocument());
  }

  private static byte[] readAll(InputStream in) throws XDOModelException
  {
    try
    {
      return in.readAllBytes();
    }
    catch (IOException e)
    {
      throw new XDOModelException("Cannot read the template", e);
    }
  }
}
