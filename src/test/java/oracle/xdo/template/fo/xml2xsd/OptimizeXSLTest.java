/*
 * Drives OptimizeXSL, which rewrites the XPath expressions of an XSL or RTF template using the
 * element structure found in a sample XML file, and checks the rewritten stylesheet, its log and
 * its info file. run() writes the template and data into a temp directory and reads back the
 * tpl_opt.xsl that main produces beside them. The last test works on the parser directly:
 * DocumentParser builds a DataModel of the data, XPathPaserCompiler rewrites single expressions
 * against an XSLContext, and Contexts supplies contexts on the data's items.
 */
package oracle.xdo.template.fo.xml2xsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.xdo.template.rtf.xpath2.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class OptimizeXSLTest
{
  /**
   * One ROW has ITEMS/ITEM and the other does not; TOTAL occurs once, directly under ROWSET.
   */
  static final String DATA = "<ROWSET><ROW><DEPT>A</DEPT><NAME>a</NAME><SAL>1</SAL>"
    + "<ITEMS><ITEM><QTY>3</QTY></ITEM></ITEMS></ROW><ROW><DEPT>B</DEPT><NAME>b</NAME>"
    + "<SAL>2</SAL></ROW><TOTAL>3</TOTAL></ROWSET>";

  @TempDir
  Path mDir;

  private String run(String tplName, String tpl) throws Exception
  {
    Path t = Files.writeString(mDir.resolve(tplName), tpl);
    Path d = Files.writeString(mDir.resolve("data.xml"), DATA);
    OptimizeXSL.main(new String[] {t.toString(), d.toString()});
    // The output name is the template's base name plus _opt.xsl, so every test names its template
    // tpl.
    return Files.readString(mDir.resolve("tpl_opt.xsl"));
  }

  @Test
  void rewritesTheXPathsOfAnXslTemplateAgainstTheData() throws Exception
  {
    String out = run("tpl.xsl", "<xsl:stylesheet version='2.0' "
      + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
      + "<xsl:variable name='v' select='ROWSET/ROW'/><xsl:value-of select='$v//NAME'/>"
      + "<xsl:for-each select='ROWSET/ROW[NAME=\"a\"]'><xsl:value-of select='SAL'/>"
      + "<xsl:for-each select='ITEMS/ITEM'><xsl:value-of select='ancestor::ROW/NAME'/>"
      + "</xsl:for-each></xsl:for-each>"
      + "<xsl:for-each-group select='.//ROW' group-by='DEPT'>"
      + "<xsl:if test='SAL &gt; 1'><xsl:copy-of select='ITEMS'/></xsl:if></xsl:for-each-group>"
      + "<xsl:value-of select='count(.//ROW[SAL &gt; 1])'/><xsl:value-of select='//TOTAL'/>"
      + "<xsl:choose><xsl:when test='NOPE/THERE'>n</xsl:when></xsl:choose>"
      + "</xsl:template></xsl:stylesheet>");

    // A path that starts from a variable is left as written.
    assertTrue(out.contains("select=\"$v//NAME\""), out);
    assertTrue(out.contains("<xsl:for-each select=\"ROWSET/ROW[NAME=&quot;a&quot;]\">"
                            + "<xsl:value-of select=\"./SAL\"/>"), out);
    // From ITEMS/ITEM the ancestor ROW is two steps up, so ancestor::ROW/NAME becomes ../../NAME.
    assertTrue(out.contains("select=\"../../NAME\""), out);
    assertTrue(out.contains("group-by=\"./DEPT\""), out);
    assertTrue(out.contains("test=\"./SAL &gt; 1\"><xsl:copy-of select=\"./ITEMS\"/>"), out);
    assertTrue(out.contains("select=\"count(.//ROW[./SAL &gt; 1])\""), out);
    // TOTAL occurs at one place only in the data, so //TOTAL is replaced by the absolute path
    // /ROWSET/TOTAL.
    assertTrue(out.contains("select=\"/ROWSET/TOTAL\""), out);
    // NOPE/THERE matches nothing in the data and is left unchanged.
    assertTrue(out.contains("test=\"NOPE/THERE\""), out);

    assertEquals("There are 10 items.", Files.readAllLines(mDir.resolve("tpl_info.txt")).get(0));
    List<String> log = Files.readAllLines(mDir.resolve("tpl_opt.txt"));
    // The log records each for-each with its old expression and context, then with the rewritten
    // one.
    assertTrue(log.contains("  for-each: old='ROWSET/ROW[NAME=\"a\"]' Ctx '/'."), log.toString());
    assertTrue(log.contains("  for-each: new='ROWSET/ROW[./NAME = \"a\"]'"), log.toString());
    // The missing names are sorted before comparing so their order in the log does not matter.
    assertEquals(List.of("  NOPE", "  THERE", "Missing nodes are: "),
                 log.subList(log.size() - 3, log.size()).stream().sorted().toList());
  }

  @Test
  void anRtfTemplateIsFirstTurnedIntoXsl() throws Exception
  {
    String out = run("tpl.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\n"
      + "\\pard <?for-each:ROWSET/ROW?><?NAME?><?end for-each?> <?//TOTAL?>\\par}");
    // The RTF is first turned into tpl.xsl beside it, and that file is what gets optimized.
    assertTrue(Files.exists(mDir.resolve("tpl.xsl")));
    assertTrue(out.contains("select=\"./NAME\"") && out.contains("select=\"/ROWSET/TOTAL\""), out);
  }

  @Test
  void aTemplateThatIsNotXmlGivesNoOutput() throws Exception
  {
    // A template that does not parse as XML loads as null, and main then writes no optimized file.
    assertNull(OptimizeXSL.loadXSLAsXMLDocument(new ByteArrayInputStream("{not xml".getBytes())));
    Path t = Files.writeString(mDir.resolve("tpl.xsl"), "{not xml");
    Path d = Files.writeString(mDir.resolve("d.xml"), DATA);
    OptimizeXSL.main(new String[] {t.toString(), d.toString()});
    assertFalse(Files.exists(mDir.resolve("tpl_opt.xsl")));
  }

  @Test
  void expressionsKeepTheirMeaningAndBadOnesAreRefused() throws Exception
  {
    DocumentParser dp = new DocumentParser();
    dp.parse(new InputSource(new StringReader(DATA)), null);
    DataModel model = dp.getDataModel();
    XPathPaserCompiler c = new XPathPaserCompiler(model);
    Contexts ctx = new Contexts(model);

    // Relative steps get a ./ prefix and operators get spaces; ../ROWSET/TOTAL from the ROWSET
    // context comes back as ./TOTAL.
    assertEquals("-./TOTAL div 2 mod 3 + 1 - 4 * count(./ROW/NAME | ./TOTAL)",
                 c.parse("-TOTAL div 2 mod 3 + 1 - 4*count(ROW/NAME|../ROWSET/TOTAL)", ctx.rowset)
                  .toString());
    assertEquals("./DEPT != 'x' or not(./SAL <= 2) and ./ITEMS/ITEM/QTY >= 1",
                 c.parse("DEPT!='x' or not(SAL<=2) and ITEMS/ITEM/QTY>=1", ctx.row).toString());
    // Names in operand place are name tests, even 'div'.
    assertEquals("div div div * 2", c.parse("div div div*2", ctx.rowset).toString());
    // An axis opening the path gives a path from the context; later, a path to the item found.
    assertEquals("./NAME", c.parse("ancestor-or-self::ROW/NAME", ctx.row).toString());
    assertEquals("./ROW/NAME", c.parse("ROW/ancestor-or-self::ROW/NAME", ctx.rowset).toString());
    // Attributes and text() are not in the data model, and current() needs a for-each: the
    // expression is not rewritten.
    assertNull(c.parse("ROW/@id", ctx.rowset));
    assertNull(c.parse("ROW/NAME/text()", ctx.rowset));
    assertNull(c.parse("current()/NAME", ctx.rowset));
    // The forEach context has the rowset context as its parent, so current() is accepted and kept
    // as written.
    assertEquals("current()/NAME", c.parse("current()/NAME", ctx.forEach).toString());

    // An unclosed predicate, two names in a row, an unknown axis, an open string, a trailing slash
    // and an empty argument each throw ParseException.
    for (String bad : new String[] {"ROW[", "NAME NAME", "a::b", "'open", "ROW/", "f(1,)"})
      assertThrows(ParseException.class, () -> c.parse(bad, ctx.row), bad);
  }

  /** Contexts on the items of the test data. */
  static class Contexts
  {
    XSLContext rowset, row, forEach;

    /**
     * Each context wraps a single item; the for-each context sits inside the rowset context.
     */
    Contexts(DataModel model)
    {
      // ROWSET is the child of the model's root item, and ROW is looked up under it.
      ItemData rs = model.getRootItem().getChild("ROWSET");
      rowset = new XSLContext(null, new ItemData[] {rs}, 1);
      row = new XSLContext(null, new ItemData[] {rs.getChild("ROW")}, 1);
      forEach = new XSLContext(rowset, new ItemData[] {rs.getChild("ROW")}, 2);
    }
  }
}
