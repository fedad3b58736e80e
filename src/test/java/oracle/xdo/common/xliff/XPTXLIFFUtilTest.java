/*
 * Checks XPTXLIFFUtil on small zip archives holding a layout.xml and a binary entry. Extraction
 * turns text boxes, table header labels, column literals, chart titles and legend labels into
 * XLIFF trans-units, with inline markup replaced by numbered markers [&n]. Applying an XLIFF
 * writes each unit's target back into the layout and rebuilds the markup from the markers. Other
 * entries are copied unchanged and in their order. An archive without layout.xml yields an empty
 * XLIFF and comes back byte for byte.
 */
package oracle.xdo.common.xliff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

class XPTXLIFFUtilTest
{
  /**
   * t1 mixes text with a span and a br, t2 holds only a data field, and the chart has one property
   * that looks like a legend label but has no number.
   */
  private static final String LAYOUT = "<Layout>"
    + "<TextBox id='t1'><Content>Hi <span style='b'>bold</span><br/>x</Content></TextBox>"
    + "<TextBox id='t2'><Content><DataField id='d1'/></Content></TextBox>"
    + "<DataTable><DataTableHeader id='h1'><Property key='label' value='Amount'/></DataTableHeader>"
    + "<DataTableColumn id='col1'><formula><literal>Total: </literal></formula></DataTableColumn></DataTable>"
    + "<Chart id='c1'><Property key='chartTitleText' value='Sales'/>"
    + "<Property key='chartLegendLabel2' value='Q2'/><Property key='chartLegendLabelX' value='no'/></Chart>"
    + "</Layout>";
  /**
   * Non-text bytes that must come back unchanged after an XLIFF is applied.
   */
  private static final byte[] OTHER = {0, 1, 2, (byte) 0xFF};

  /**
   * Writes the entries in the map's iteration order, so a LinkedHashMap fixes their order in the
   * archive.
   */
  private static byte[] zip(Map<String, byte[]> entries) throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream zout = new ZipOutputStream(bos);
    for (Map.Entry<String, byte[]> e : entries.entrySet())
    {
      zout.putNextEntry(new ZipEntry(e.getKey()));
      zout.write(e.getValue());
    }
    zout.close();
    return bos.toByteArray();
  }

  private static byte[] xpt() throws Exception
  {
    Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    entries.put("layout.xml", LAYOUT.getBytes(StandardCharsets.UTF_8));
    entries.put("other.bin", OTHER);
    return zip(entries);
  }

  /**
   * Reads each entry's bytes into an insertion-ordered map, keeping the archive order.
   */
  private static Map<String, byte[]> unzip(InputStream in) throws Exception
  {
    Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; )
      entries.put(e.getName(), zin.readAllBytes());
    return entries;
  }

  /**
   * Maps each trans-unit id to its source text.
   */
  private static Map<String, String> sources(XMLDocument xliff)
  {
    Map<String, String> m = new LinkedHashMap<String, String>();
    for (TransUnit u : new ArrayList<TransUnit>(CommonXLIFFUtil.XLIFF2TransUnits(xliff).values()))
      m.put(u.getId(), u.getSourceValue());
    return m;
  }

  @Test
  void extractsTextsLabelsTitlesAndLiteralsWithMarkers() throws Exception
  {
    // The span becomes [&0]...[&0] and the br becomes [&1]; ids come from the element id, with
    // _literal_0 for the first literal, _ctt for the chart title, and the property key for a
    // legend label.
    XMLDocument xliff =
      new XPTXLIFFUtil().extractXLIFFFromInputStream(new ByteArrayInputStream(xpt()));
    // t2 holds only a marker, chartLegendLabelX is no legend label: neither is a unit
    assertEquals(Map.of("t1", "Hi [&0]bold[&0][&1]x", "h1", "Amount", "col1_literal_0", "Total: ",
                        "c1_ctt", "Sales", "c1_chartLegendLabel2", "Q2"), sources(xliff));
  }

  @Test
  void appliesTargetsRebuildingMarkupAndKeepsOtherEntries() throws Exception
  {
    // The target moves [&1] to the front, so the br is written first and the span wraps the
    // translated word.
    String xliff = "<xliff version='1.1' xmlns='urn:oasis:names:tc:xliff:document:1.1'><file><body>"
      + "<trans-unit id='t1'><source>Hi [&amp;0]bold[&amp;0][&amp;1]x</source>"
      + "<target>[&amp;1]Salut [&amp;0]gras[&amp;0]</target></trans-unit>"
      + "<trans-unit id='c1_ctt'><source>Sales</source><target>Ventes</target></trans-unit>"
      + "<trans-unit id='h1'><source>Amount</source><target/></trans-unit>"
      + "</body></file></xliff>";
    InputStream out = new XPTXLIFFUtil().applyXLIFFToInputStream(
      new ByteArrayInputStream(xpt()), new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)));
    Map<String, byte[]> entries = unzip(out);
    assertEquals(List.of("layout.xml", "other.bin"), new ArrayList<String>(entries.keySet()));
    assertArrayEquals(OTHER, entries.get("other.bin"));
    String layout = new String(entries.get("layout.xml"), StandardCharsets.UTF_8);
    // Attributes are written back with double quotes.
    assertEquals(1, count(layout, "<Content><br/>Salut <span style=\"b\">gras</span></Content>"));
    assertEquals(1, count(layout, "value=\"Ventes\""));
    // an empty target leaves the source text; units missing from the XLIFF leave the layout as is
    assertEquals(1, count(layout, "value=\"Amount\""));
    assertEquals(1, count(layout, "<literal>Total: </literal>"));
  }

  @Test
  void appliesASpanHoldingMarkerTenAndKeepsTheSourceOfABadTarget() throws Exception
  {
    // The second span of t2 holds nine br, which take markers 2 to 10, so the last marker has two
    // digits.
    String brs = "<br/>".repeat(9), markers = "";
    for (int i = 2; i <= 10; i++)
      markers += "[&amp;" + i + "]";
    byte[] xpt = zip(Map.of("layout.xml", ("<Layout><TextBox id='t1'><Content>Hi <span>bold</span></Content></TextBox>"
      + "<TextBox id='t2'><Content><span>a</span><span>b" + brs + "</span></Content></TextBox></Layout>")
      .getBytes(StandardCharsets.UTF_8)));
    // t1's target drops its span markers and uses [&5], and the layout keeps t1's original
    // content; t2 is rebuilt from its target even though its XLIFF source differs from the layout.
    String xliff = "<xliff version='1.1' xmlns='urn:oasis:names:tc:xliff:document:1.1'><file><body>"
      + "<trans-unit id='t1'><source>Hi [&amp;0]bold[&amp;0]</source><target>Salut [&amp;5]</target></trans-unit>"
      + "<trans-unit id='t2'><source>x</source><target>[&amp;0]A[&amp;0][&amp;1]B" + markers + "[&amp;1]</target></trans-unit>"
      + "</body></file></xliff>";
    String layout = new String(unzip(new XPTXLIFFUtil().applyXLIFFToInputStream(new ByteArrayInputStream(xpt),
      new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)))).get("layout.xml"), StandardCharsets.UTF_8);
    assertEquals(1, count(layout, "<Content>Hi <span>bold</span></Content>"), layout);
    assertEquals(1, count(layout, "<Content><span>A</span><span>B" + brs + "</span></Content>"), layout);
  }

  @Test
  void zipWithoutLayoutGivesEmptyXliffAndIsReturnedUnchanged() throws Exception
  {
    byte[] noLayout = zip(Map.of("other.bin", OTHER));
    XPTXLIFFUtil util = new XPTXLIFFUtil();
    // Without layout.xml there is nothing to extract, so the unit map is null.
    assertNull(util.extractTransUnitFromInputStream(new ByteArrayInputStream(noLayout)));
    XMLDocument xliff = util.extractXLIFFFromInputStream(new ByteArrayInputStream(noLayout));
    assertEquals(1, xliff.getElementsByTagName("body").getLength());
    assertEquals(0, xliff.getElementsByTagName("trans-unit").getLength());
    InputStream out = util.applyXLIFFToInputStream(new ByteArrayInputStream(noLayout),
      new ByteArrayInputStream("<xliff/>".getBytes(StandardCharsets.UTF_8)));
    // The returned stream holds exactly the input bytes.
    assertArrayEquals(noLayout, out.readAllBytes());
  }

  /**
   * Steps one character past each match, so overlapping occurrences are counted too.
   */
  private static int count(String s, String part)
  {
    int n = 0;
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
      n++;
    return n;
  }
}
