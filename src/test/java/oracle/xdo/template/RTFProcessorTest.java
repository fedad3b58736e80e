/*
 * Converts RTF templates into XSL stylesheets with RTFProcessor and checks each stylesheet by
 * running it through Saxon against a small XML data set, asserting on the XSL-FO text it produces.
 * A template comes either from a file, with the stylesheet written to an output path, or from a
 * stream, where the result of process() is transformed directly as a DOM. The last tests cover
 * refused inputs and ExtractTemplateParams, which lists the xsl:param entries of an XSL or RTF
 * template.
 */
package oracle.xdo.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xdo.XDOException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RTFProcessorTest
{
  /** A paragraph with a field, a param, a table whose second row repeats, a document variable. */
  public static final String RTF = "{\\rtf1\\ansi\\ansicpg1252{\\fonttbl{\\f0 Arial;}}\n"
    + "{\\*\\docvar {xdo_title}{SGVsbG8gd29ybGQ=}}\\paperw11906\\paperh16838\n"
    + "{\\info{\\doccomm $Header: t.rtf 1.0 $}}\n"
    + "\\pard\\qc Invoice for <?ROWSET/CUSTOMER?> caf\\'e9 \\u8364?\\par\n"
    + "\\pard <?param@begin:p1;'A'?>Param <?$p1?> of <?$xdo_title?>\\par\n"
    + "\\trowd\\clbrdrt\\brdrs\\cellx3000\\clbrdrt\\brdrs\\cellx6000\n"
    + "\\pard\\intbl Name\\cell Amount\\cell\\row\n"
    + "\\trowd\\cellx3000\\cellx6000\n"
    + "\\pard\\intbl <?for-each:ROWSET/ROW?><?NAME?>\\cell <?AMT?><?end for-each?>\\cell\\row\n"
    + "\\pard <?if:count(ROWSET/ROW) > 1?>Many rows<?end if?>\\par\n"
    + "\\pard Total: {\\field{\\*\\fldinst { FORMTEXT }{\\*\\formfield{\\*\\ffhelptext <?sum(ROWSET/ROW/AMT)?>}}}"
    + "{\\fldrslt TOTAL}}\\par}";

  /**
   * Two ROW records with AMT 1 and 2, so count(ROWSET/ROW) is 2 and their sum is 3.
   */
  public static final String DATA =
    "<ROWSET><CUSTOMER>ACME</CUSTOMER><ROW><NAME>a</NAME><AMT>1</AMT></ROW>"
    + "<ROW><NAME>b</NAME><AMT>2</AMT></ROW></ROWSET>";

  @TempDir
  Path mDir;

  @Test
  void rtfTemplateGivesAStylesheetThatLaysOutTheData() throws Exception
  {
    Path rtf = Files.writeString(mDir.resolve("t.rtf"), RTF);
    Path xsl = mDir.resolve("t.xsl");
    RTFProcessor r = new RTFProcessor(rtf.toString());
    r.setOutput(xsl.toString());
    r.process();

    // The stylesheet is read back from the file that setOutput pointed process() at.
    Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new StreamSource(xsl.toFile()));
    StringWriter fo = new StringWriter();
    t.transform(new StreamSource(new StringReader(DATA)), new StreamResult(fo));
    String out = fo.toString();
    assertTrue(out.contains("<fo:block text-align=\"center\">Invoice for ACME café €</fo:block>"), out);
    assertTrue(out.contains("Param A of Hello world"), out);
    assertTrue(out.contains("page-width=\"595.3pt\""), out);
    // split yields one more piece than there are matches; the three rows are the header row plus
    // one per data ROW from the repeated second table row.
    assertEquals(3, out.split("<fo:table-row>").length - 1, out);
    assertTrue(out.contains("<fo:block>b</fo:block>") && out.contains("<fo:block>2</fo:block>"), out);
    // "Many rows" holds because 2 exceeds 1, and the form field's help text sums AMT to 1 + 2 = 3
    // in place of the TOTAL field result.
    assertTrue(out.contains("Many rows") && out.contains("Total: 3"), out);
  }

  @Test
  void aVariableInAOneParagraphForEachIsComputedForEachRow() throws Exception
  {
    RTFProcessor r = new RTFProcessor(new ByteArrayInputStream(("{\\rtf1 <?for-each:ROWSET/ROW?>"
      + "<?variable:T;AMT*2?><?NAME?>=<?$T?>; <?end for-each?>\\par}").getBytes()));
    // Without setOutput, the value returned by process() serves as a DOM source for the
    // transformer.
    Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new DOMSource(r.process()));
    StringWriter fo = new StringWriter();
    t.transform(new StreamSource(new StringReader(DATA)), new StreamResult(fo));
    // The variable is evaluated inside the loop for each row, giving 1 * 2 = 2 for a and 2 * 2 = 4
    // for b.
    assertTrue(fo.toString().contains("a=2; b=4; "), fo.toString());
  }

  @Test
  void headerDistancesAndAnEmptyDocVarKeepTheBodyAndTheNextDocVar() throws Exception
  {
    // The empty xdo_a docvar comes right before xdo_b; the assertion needs xdo_b's value still
    // resolved and the body still emitted after the \headery and \footery distances.
    RTFProcessor r = new RTFProcessor(new ByteArrayInputStream(("{\\rtf1\\sectd\\headery708\\footery708"
      + "{\\*\\docvar {xdo_a}{}}{\\*\\docvar {xdo_b}{SGVsbG8=}}\\pard Body <?$xdo_b?>\\par}").getBytes()));
    Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new DOMSource(r.process()));
    StringWriter fo = new StringWriter();
    t.transform(new StreamSource(new StringReader(DATA)), new StreamResult(fo));
    assertTrue(fo.toString().contains("Body Hello"), fo.toString());
  }

  @Test
  void cellsInsideAnIfOfTheFirstRowEachGetTheirColumn() throws Exception
  {
    RTFProcessor r = new RTFProcessor(new ByteArrayInputStream(("{\\rtf1\\trowd\\cellx2000\\cellx4000\\cellx6000"
      + "\\pard\\intbl <?if:ROWSET?>a\\cell b<?end if?>\\cell c\\cell\\row}").getBytes()));
    StringWriter xsl = new StringWriter();
    new net.sf.saxon.TransformerFactoryImpl().newTransformer().transform(new DOMSource(r.process()), new StreamResult(xsl));
    // Each \cellx step is 2000 twips, which is 100pt, so three matches mean the cell closed inside
    // the if still gets its own column.
    assertEquals(3, xsl.toString().split("column-width=\"100.0pt\"").length - 1, xsl.toString());
  }

  @Test
  void commandsThatDoNotPairAndFilesThatAreNotRtfAreRefused() throws Exception
  {
    // Input that does not start as RTF is refused with an XDOException saying so; a for-each with
    // no matching end is refused in the same way.
    RTFProcessor notRtf = new RTFProcessor(new ByteArrayInputStream("<a/>".getBytes()));
    assertTrue(assertThrows(XDOException.class, notRtf::process).getMessage().contains("not an RTF"));
    RTFProcessor open = new RTFProcessor(new ByteArrayInputStream(
      "{\\rtf1 <?for-each:ROW?>x\\par}".getBytes()));
    assertTrue(assertThrows(XDOException.class, open::process).getMessage().contains("no 'end for-each'"));
  }

  @Test
  void templateParamsOfXslAndRtfTemplates() throws Exception
  {
    Path xsl = Files.writeString(mDir.resolve("p.xsl"),
      "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:param name='p1' select=\"'A'\"/><xsl:param name='p2'/><xsl:param name='_XDOCTX'/>"
      + "<xsl:template match='/'/></xsl:stylesheet>");
    ExtractTemplateParams e = new ExtractTemplateParams();
    e.setXSLTemplate(new FileInputStream(xsl.toFile()));
    // p1 keeps its select text with the quotes, p2 without a select maps to an empty string, and
    // _XDOCTX is left out, which gives a size of 2.
    Hashtable params = e.process();
    assertEquals("'A'", params.get("p1"));
    assertEquals("", params.get("p2"));
    assertEquals(2, params.size());
    // A second process() without setting a template again gives an empty table.
    assertTrue(e.process().isEmpty());

    // The RTF path finds the single param@begin declaration, p1 with default 'A'.
    e.setRTFTemplate(new ByteArrayInputStream(RTF.getBytes("ISO-8859-1")));
    params = e.process();
    assertEquals(1, params.size());
    assertEquals("'A'", params.get("p1"));
  }
}
