/*
 * Tests XPTDataHandlerImpl, which lists every data path that a report layout references. The
 * layout can come as a zipped template or as raw layout XML. One layout exercises repeat sections,
 * tables, formulas, charts and conditional formats, and the expected set is compared for each way
 * of passing it. A second test covers the exceptions for a zip without layout.xml and for a layout
 * that is not well-formed.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.Xpt;
import oracle.xdo.template.online.model.api.XPTDataHandler;

import org.junit.jupiter.api.Test;

class XPTDataHandlerImplTest
{
  /**
   * Paths appear as a DataType node attribute, binding select attributes, Field text, formula
   * parameters, a condition field attribute and a value of type field; the literal 2, the number
   * value 3 and current() are not fields and must not be reported.
   */
  private static final String LAYOUT = "<Report><DataType node=\"/DATA/ROW/AMT\" type=\"number\"/>"
    + "<Page><Body>"
    + "<RepeatSection select=\"/DATA/ROW\" group=\"false\"><repeatWith select=\"/DATA/ROW\">"
    + "<binding select=\"/DATA/ROW\"/></repeatWith>"
    + "<Field><binding select=\"/DATA/ROW/NAME\"/></Field></RepeatSection>"
    + "<Table><ColumnCell><HeaderCell>Dept</HeaderCell><Field>/DATA/ROW/DEPT</Field></ColumnCell>"
    + "<ColumnCell><formula><func>sum</func><parameter>/DATA/ROW/AMT</parameter>"
    + "<literal>2</literal></formula></ColumnCell></Table>"
    + "<Chart><Property key=\"chartGType\" value=\"vbar\"/><Graph><LocalGridData>"
    + "<RowLabels><repeatWith select=\"current()\"><binding select=\"/DATA/ROW/DEPT\"/></repeatWith>"
    + "</RowLabels><DataValues><RowData><Field><binding select=\"/DATA/ROW/AMT\"/></Field>"
    + "<conditionalFormatting><condition operator=\"greaterThan\" field=\"/DATA/ROW/AMT\">"
    + "<value type=\"number\">3</value><value type=\"field\">/DATA/LIMIT</value></condition>"
    + "</conditionalFormatting></RowData></DataValues></LocalGridData></Graph></Chart>"
    + "</Body></Page></Report>";

  /**
   * /DATA/ROW/AMT and /DATA/ROW occur several times in the layout, but a set holds each only once,
   * so five paths are expected.
   */
  private static final Set<String> USED = Set.of("/DATA/ROW/AMT", "/DATA/ROW", "/DATA/ROW/NAME",
    "/DATA/ROW/DEPT", "/DATA/LIMIT");

  @Test
  void usedFieldsOfRepeatSectionTableAndChart() throws Exception
  {
    XPTDataHandler h = XPTDataHandlerImpl.instance();
    // The zip holds layout.xml next to an image entry, which must add nothing to the result.
    byte[] xpt = Xpt.zip("layout.xml", LAYOUT, "image/1.png", "x");
    assertEquals(USED, h.getUsedDataFields(new ByteArrayInputStream(xpt)));
    // The flag tells whether the stream is a zip: true with the zipped bytes, false with raw
    // layout bytes; the one-argument form reads the zip, as the first assertion shows.
    assertEquals(USED, h.getUsedDataFields(new ByteArrayInputStream(xpt), true));
    assertEquals(USED, h.getUsedDataFields(
      new ByteArrayInputStream(LAYOUT.getBytes(StandardCharsets.UTF_8)), false));
  }

  @Test
  void zipWithoutLayoutOrNotXml() throws Exception
  {
    XPTDataHandler h = XPTDataHandlerImpl.instance();
    XDOModelException e = assertThrows(XDOModelException.class, () ->
      h.getUsedDataFields(new ByteArrayInputStream(Xpt.zip("other.xml", "<a/>")), true));
    assertEquals("The template has no layout.xml", e.getMessage());
    // A layout.xml truncated to an unclosed <Report> also fails with XDOModelException; only the
    // type is checked, not the message.
    assertThrows(XDOModelException.class, () ->
      h.getUsedDataFields(new ByteArrayInputStream(Xpt.zip("layout.xml", "<Report>")), true));
  }
}
