/*
 * Checks XDOXsltHelper on XSLT 2.0 transforms of in-memory and file-based stylesheets, on locale
 * formatting of transformed values, and on copying XSL-FO subtrees into elements made by a
 * FoNodeFactory. Each test builds its own input from inline strings or files in a JUnit temporary
 * directory, so the tests share no state. Transform results come back as document fragments whose
 * text content is asserted directly.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class XDOXsltHelperTest
{
  /**
   * Turns an inline XML string into a parsed DOM through the helper's own parser; getBytes() uses
   * the platform charset, which is harmless here because every input is plain ASCII.
   */
  private static XMLDocument parse(String xml)
  {
    return XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(xml.getBytes()));
  }

  @Test
  void transformAndFormatValues() throws Exception
  {
    XMLDocument xsl = parse("<xsl:stylesheet version=\"2.0\" "
      + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><table>"
      + "<xsl:for-each-group select=\"/DATA/ROW\" group-by=\"DEPT\"><tr><td class=\"R1\"><div>"
      + "<xsl:value-of select=\"DEPT\"/></div></td><td class=\"MC1\"><div><xsl:value-of "
      + "select=\"sum(current-group()/AMT) * 1000 + 0.5\"/></div></td></tr></xsl:for-each-group>"
      + "</table></xsl:template></xsl:stylesheet>");
    // Both rows share DEPT A, so one group is formed: sum is 1 + 0.2345 = 1.2345, times 1000 is
    // 1234.5, plus 0.5 gives 1235, which the MC1 cell holds before formatting.
    XMLDocumentFragment f = XDOXsltHelper.transformWithXSLT2(xsl, parse(
      "<DATA><ROW><DEPT>A</DEPT><AMT>1</AMT></ROW><ROW><DEPT>A</DEPT><AMT>0.2345</AMT></ROW></DATA>"));
    // German locale with mask #,##0.00, so grouping uses a dot and decimals use a comma.
    XslModelContext ctx = new XslModelContext(TagDef.CROSSTAB, TagDef.HTML, Locale.GERMANY, "#,##0.00");
    // The call reports true here; afterwards 1235 reads 1.235,00, while the row label A is left as
    // it is, so the table's text is A followed by the formatted amount.
    assertEquals(true, XDOXsltHelper.applyValueFormatting(f, ctx));
    assertEquals("A1.235,00", f.getFirstChild().getTextContent());
  }

  @Test
  void copyFoElements() throws Exception
  {
    XMLDocument src = parse("<fo:block xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" "
      + "font-size=\"9pt\">Hi <fo:inline font-weight=\"bold\">there</fo:inline></fo:block>");
    FoNodeFactory fac = new FoNodeFactory(new XDODocument(null));
    Element target = fac.createElement("flow");
    XDOXsltHelper.deepCopyFoElement(fac, src.getDocumentElement(), target);
    Element block = XDOXsltHelper.getFirstChildElement(target);
    assertEquals("fo:block", block.getTagName());
    assertEquals("9pt", block.getAttribute("font-size"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((oracle.xml.parser.v2.XMLElement)target).print(out, "UTF-8");
    assertEquals("<fo:flow xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:block font-size=\"9pt\">"
      + "Hi <fo:inline font-weight=\"bold\">there</fo:inline></fo:block></fo:flow>", out.toString());
  }

  @Test
  void copyFoElementsSkipsOtherTags() throws Exception
  {
    // The block mixes text, an unqualified b element and an element in another namespace, to test
    // which content survives the copy.
    XMLDocument src = parse("<fo:block xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">A<b>B</b>"
      + "<p:x xmlns:p=\"urn:p\">C</p:x></fo:block>");
    FoNodeFactory fac = new FoNodeFactory(new XDODocument(null));
    Element target = fac.createElement("flow");
    XDOXsltHelper.deepCopyFoElement(fac, src.getDocumentElement(), target);
    // Only the text A is copied: both non-fo elements are dropped along with their text B and C.
    assertEquals("A", target.getTextContent());
  }

  @Test
  void transformFilesWithRelativeInclude(@TempDir Path dir) throws Exception
  {
    Files.writeString(dir.resolve("inc.xsl"), "<xsl:stylesheet version=\"2.0\" "
      + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"ROW\">"
      + "<p><xsl:value-of select=\"A\"/></p></xsl:template></xsl:stylesheet>");
    Path xsl = Files.writeString(dir.resolve("main.xsl"), "<xsl:stylesheet version=\"2.0\" "
      + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:include href=\"inc.xsl\"/>"
      + "<xsl:template match=\"/\"><div><xsl:apply-templates select=\"DATA/ROW\"/></div>"
      + "</xsl:template></xsl:stylesheet>");
    Path xml = Files.writeString(dir.resolve("data.xml"), "<DATA><ROW><A>1</A></ROW></DATA>");
    // transform takes file paths, and the relative include href resolves against main.xsl's
    // directory, so the ROW template from inc.xsl produces <p>1</p>.
    XMLDocumentFragment f = XDOXsltHelper.transform(xsl.toString(), xml.toString());
    assertEquals("1", f.getTextContent());
  }
}
