/*
 * Tests TOCUtil's PDF book helpers end to end. It renders XML data to PDF through an XSL template
 * or through an XSL template converted from RTF, and it merges PDFs while keeping their outlines.
 * It also covers the rejection of a template that is not a stylesheet and the lookup of xdobb book
 * elements by qualified name. mDir is a fresh temporary directory for each test. It holds the data
 * files, the templates and every PDF that createPDF writes, and PDFBox reads the output back to
 * check its text, its pages and its bookmarks.
 */
package oracle.xdo.template.pdf.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.template.RTFProcessorTest;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TOCUtilTest
{
  /** An XSLT 2.0 stylesheet to XSL-FO with a bookmark, grouping the rows by their region. */
  static final String XSL = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
    + " xmlns:fo='http://www.w3.org/1999/XSL/Format'><xsl:template match='/'><fo:root>"
    + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='300pt' page-height='200pt'>"
    + "<fo:region-body margin='20pt'/></fo:simple-page-master></fo:layout-master-set>"
    + "<fo:bookmark-tree><fo:bookmark internal-destination='top'><fo:bookmark-title>"
    + "<xsl:value-of select='/ROWSET/TITLE'/></fo:bookmark-title></fo:bookmark></fo:bookmark-tree>"
    + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
    + "<fo:block id='top'><xsl:value-of select='/ROWSET/TITLE'/></fo:block>"
    + "<xsl:for-each-group select='//ROW' group-by='REGION'><fo:block>"
    + "<xsl:value-of select=\"current-grouping-key(), sum(current-group()/AMT)\"/></fo:block>"
    + "</xsl:for-each-group></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

  @TempDir
  Path mDir;

  /**
   * Writes a three-row data file with the given title into mDir and returns its path, so each PDF
   * can be told apart by its title.
   */
  private String data(String name, String title) throws Exception
  {
    return Files.writeString(mDir.resolve(name), "<ROWSET><TITLE>" + title + "</TITLE>"
      + "<ROW><REGION>East</REGION><AMT>1</AMT></ROW><ROW><REGION>West</REGION><AMT>5</AMT></ROW>"
      + "<ROW><REGION>East</REGION><AMT>2</AMT></ROW></ROWSET>").toString();
  }

  /**
   * Extracts the text of every page; try-with-resources closes the loaded document.
   */
  private static String text(String pdf) throws Exception
  {
    try (PDDocument d = Loader.loadPDF(new File(pdf)))
    {
      return new PDFTextStripper().getText(d);
    }
  }

  @Test
  void createPdfLaysOutTheDataWithAnXslOrAnRtfTemplate() throws Exception
  {
    String xsl = Files.writeString(mDir.resolve("t.xsl"), XSL).toString();
    // createPDF writes into the given directory and returns the new file's path, whose name is
    // checked to start with pdf-template.
    String pdf = TOCUtil.createPDF(mDir.toString(), new Properties(), data("d.xml", "Sales"), xsl);
    assertTrue(new File(pdf).getName().startsWith("pdf-template."));
    String text = text(pdf);
    assertTrue(text.contains("Sales") && text.contains("East 3") && text.contains("West 5"), text);

    Path rtf = Files.writeString(mDir.resolve("t.rtf"), RTFProcessorTest.RTF);
    String fromRtf = mDir.resolve("rtf.xsl").toString();
    // The RTF fixture is first converted into an XSL stylesheet at fromRtf, which is then used as
    // an ordinary template with null properties.
    TOCUtil.createXSLTemplate(rtf.toString(), new Properties(), fromRtf);
    Files.writeString(mDir.resolve("r.xml"), RTFProcessorTest.DATA);
    text = text(TOCUtil.createPDF(mDir.toString(), null, mDir.resolve("r.xml").toString(), fromRtf));
    // The expected strings come from the invoice that RTFProcessorTest's RTF and data fixtures
    // describe.
    assertTrue(text.contains("Invoice for ACME") && text.contains("b 2") && text.contains("Total: 3"), text);
  }

  @Test
  void mergeKeepsAllPagesAndTheOutlines() throws Exception
  {
    String xsl = Files.writeString(mDir.resolve("t.xsl"), XSL).toString();
    String a = TOCUtil.createPDF(mDir.toString(), new Properties(), data("a.xml", "First"), xsl);
    String b = TOCUtil.createPDF(mDir.toString(), new Properties(), data("b.xml", "Second"), xsl);
    String out = mDir.resolve("m.pdf").toString();
    // Both inputs are single-page PDFs with one bookmark each, titled First and Second.
    TOCUtil.merge(new String[] { a, b }, out);
    try (PDDocument d = Loader.loadPDF(new File(out)))
    {
      assertEquals(2, d.getNumberOfPages());
      // The merged outline keeps the inputs' bookmarks in input order.
      PDOutlineItem first = d.getDocumentCatalog().getDocumentOutline().getFirstChild();
      assertEquals("First", first.getTitle());
      assertEquals("Second", first.getNextSibling().getTitle());
      // The second bookmark must lead to page index 1, showing that its destination was moved onto
      // the appended page and not left pointing at page 0.
      assertEquals(d.getPage(1), first.getNextSibling().findDestinationPage(d));
    }
  }

  @Test
  void aTemplateThatIsNotXslIsRefused() throws Exception
  {
    // A bare fo:root document is XSL-FO, not a stylesheet, so using it as a template must raise
    // XDOException.
    String fo = Files.writeString(mDir.resolve("f.xsl"), "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'/>").toString();
    assertThrows(XDOException.class,
                 () -> TOCUtil.createPDF(mDir.toString(), new Properties(), data("d.xml", "x"), fo));
  }

  @Test
  void bookElementsAreFoundByTheirQualifiedNames() throws Exception
  {
    // createXMLDocument parses the file at the given path.
    XMLDocument doc = (XMLDocument) TOCUtil.createXMLDocument(Files.writeString(mDir.resolve("book.xml"),
      "<xdobb:book xmlns:xdobb='http://xmlns.oracle.com/oxp/book/'><xdobb:volume><xdobb:item/>"
      + "</xdobb:volume></xdobb:book>").toString());
    XMLElement item = (XMLElement) TOCUtil.findElements(TOCUtil.XDOBB_ITEM, doc).get(0);
    assertEquals("xdobb:volume", TOCUtil.getParentOfType(item, TOCUtil.XDOBB_VOLUME).getNodeName());
    // An item with no ancestor of the requested type yields null.
    assertNull(TOCUtil.getParentOfType(item, TOCUtil.XDOBB_TOC_TEMPLATE));
    // The item sits two elements below the book root, giving level 3.
    assertEquals(3, TOCUtil.getNestingLevel(item));
    // A qualified name with the xdobb prefix is created in TOCUtil's book namespace.
    assertEquals(TOCUtil.XDOBB_NS, TOCUtil.createXDOBBElement(doc, "xdobb:item").getNamespaceURI());
  }
}
