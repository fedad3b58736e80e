/*
 * Tests XLSXWriter by writing a two-sheet workbook with strings, numbers, a style, rich text,
 * merged cells, sizes, names, links, images and a table. It then checks the zip entries directly
 * and reads the file back with POI's XSSFWorkbook. Writer cell calls take the column first and the
 * row second, and they act on the sheet most recently opened with newSheet. Nothing is read until
 * close has written the file.
 */
package oracle.xdo.excel.xlsx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLSXWriterTest
{
  @TempDir
  Path dir;

  /**
   * Encodes a blank 8x4 RGB image in the given ImageIO format, giving real image bytes for
   * drawImage.
   */
  private static byte[] image(String format) throws Exception
  {
    BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  @Test
  void writesWorkbookThatPoiReadsBack() throws Exception
  {
    File f = dir.resolve("a.xlsx").toFile();
    XLSXWriter w = new XLSXWriter(f.getPath(), new Properties());
    w.newSheet("Sheet1");
    // Markup characters and non-ASCII text must survive XML escaping unchanged.
    w.setCellStringValue(0, 0, "a<&>\u00e9\u4e2d");
    w.setCellStringValue(1, 0, "B");
    w.setCellStringValue(2, 0, "B");
    // Each cell gets r*10 + c + 0.5; column 1, row 2 gives 21.5, which the read-back checks.
    for (int r = 1; r <= 3; r++)
      for (int c = 0; c <= 2; c++)
        w.setCellNumericValue(c, r, r * 10 + c + 0.5);
    CellStyle s = new CellStyle();
    s.setFontStyle(CellStyle.BOLD);
    s.setFillPattern(CellStyle.FILL_SOLID);
    s.setForegroundFillColor(0xFF0000);
    s.setLeftBorderStyle(CellStyle.BORDER_THIN);
    s.setBottomBorderStyle(CellStyle.BORDER_THIN);
    w.setCellStyle(1, 1, s);
    w.setCellRichText(0, 5, "<r><rPr><b/></rPr><t>rich</t></r>");
    // Column 0, row 5, three columns wide and two rows tall reads back as the merged range A6:C7.
    w.setCellSpans(0, 5, 3, 2);
    // A width of 96 reads back as about 18.29 character widths (128/7).
    w.setColumnWidth(1, 96f);
    w.setRowHeight(2, 30f);
    // Columns 0 to 1 and rows 0 to 3 become the absolute, quoted reference 'Sheet1'!$A$1:$B$4.
    w.defineName(0, 0, 1, 3, "DATA");
    w.setLink(0, 1, "https://example.com/?a=1&b=2");
    w.setLink(1, 2, "'My Sheet'!A1");
    w.drawImage(4, 4, image("png"), 60f, 30f);
    // The GIF is stored as image2.png as well, and the invalid bytes below produce no image3 entry
    // and no shape.
    w.drawImage(4, 8, image("gif"), 60f, 30f);
    // data that is no image is left out
    w.drawImage(4, 12, new byte[] { 1, 2, 3 }, 60f, 30f);
    TableAttribute ta = new TableAttribute();
    // Columns 0 to 2 and rows 0 to 3 give the table area A1:C4.
    ta.setRange(0, 0, 2, 3);
    w.createTable(ta);
    w.newSheet("My Sheet");
    w.setCellStringValue(0, 0, "second");
    w.defineName(0, 0, 0, 0, "ONE");
    w.close();

    try (ZipFile zip = new ZipFile(f))
    {
      assertNotNull(zip.getEntry("xl/media/image1.png"));
      assertNotNull(zip.getEntry("xl/media/image2.png"));
      assertNull(zip.getEntry("xl/media/image3.png"));
      assertNotNull(zip.getEntry("xl/theme/theme1.xml"));
      assertNotNull(zip.getEntry("docProps/core.xml"));
    }
    try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f)))
    {
      assertEquals(2, wb.getNumberOfSheets());
      XSSFSheet sh = wb.getSheet("Sheet1");
      assertEquals("a<&>\u00e9\u4e2d", sh.getRow(0).getCell(0).getStringCellValue());
      assertEquals(21.5, sh.getRow(2).getCell(1).getNumericCellValue());
      assertEquals("rich", sh.getRow(5).getCell(0).getStringCellValue());
      XSSFCellStyle cs = sh.getRow(1).getCell(1).getCellStyle();
      assertTrue(cs.getFont().getBold());
      assertEquals("FFFF0000", cs.getFillForegroundXSSFColor().getARGBHex());
      assertEquals(org.apache.poi.ss.usermodel.BorderStyle.THIN, cs.getBorderLeft());
      CellRangeAddress merged = sh.getMergedRegion(0);
      assertEquals("A6:C7", merged.formatAsString());
      assertEquals(128 / 7.0, sh.getColumnWidth(1) / 256.0, 0.01);
      assertEquals(30f, sh.getRow(2).getHeightInPoints());
      assertEquals("'Sheet1'!$A$1:$B$4", wb.getName("DATA").getRefersToFormula());
      assertEquals("'My Sheet'!$A$1:$A$1", wb.getName("ONE").getRefersToFormula());
      assertEquals(HyperlinkType.URL, sh.getHyperlink(1, 0).getType());
      assertEquals("https://example.com/?a=1&b=2", sh.getHyperlink(1, 0).getAddress());
      assertEquals("'My Sheet'!A1", sh.getHyperlink(2, 1).getAddress());
      assertEquals(1, sh.getTables().size());
      assertEquals("A1:C4", sh.getTables().get(0).getArea().formatAsString());
      // The header row holds "B" twice, so the third table column reads back as "B2".
      assertEquals("B2", sh.getTables().get(0).getColumns().get(2).getName());
      XSSFDrawing d = sh.getDrawingPatriarch();
      assertEquals(2, d.getShapes().size());
      assertEquals(2, wb.getAllPictures().size());
    }
  }

  @Test
  void colNoReadsReferenceWithoutRow()
  {
    // Columns count from zero, so A is 0, Z is 25, AA is 26 and AB is 27; trailing row digits are
    // ignored.
    assertEquals(27, CellRef.colNo("AB"));
    assertEquals(27, CellRef.colNo("AB12"));
  }
}
