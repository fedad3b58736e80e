/*
 * Checks PDF-to-PCL conversion through the command line, the convert method and the delivery
 * Filter. Each test reads the PCL file back as a string and looks for exact escape sequences. The
 * inputs are the shared TestPDF fixture, a PDF written with the product's own PDFGenerator, and
 * small PDFBox documents built in the tests themselves.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.StandardFont;
import oracle.xdo.delivery.filter.Filter;
import oracle.xdo.delivery.filter.PDF2PCLFilterImpl;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.pdf2x.TestPDF;

public class PDF2PCLTest
{
  private static final String ESC = "\u001b";

  @TempDir
  File mDir;

  private static String read(File f) throws IOException
  {
    // ISO-8859-1 maps each byte to one char, so escape sequences and binary font data survive and
    // indexOf positions equal byte offsets.
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static int count(String s, String part)
  {
    int n = 0;
    // Overlapping matches count too, since the search restarts one char after each hit:
    // count("aaa", "aa") is 2.
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
      n++;
    return n;
  }

  @Test
  public void convertsPagesWithOptions() throws Exception
  {
    File pdf = TestPDF.make(new File(mDir, "t.pdf"), null);
    File pcl = new File(mDir, "t.pcl");
    // The options come before the input and output paths: two copies, A4, landscape, duplex and a
    // tray.
    PDF2PCL.main(new String[] {"-n2", "-ma4", "-olandscape", "-sduplex", "-ttray2",
                               pdf.getPath(), pcl.getPath()});
    String s = read(pcl);

    assertTrue(s.startsWith(ESC + "%-12345X@PJL JOB\n@PJL ENTER LANGUAGE=PCL\n"));
    assertTrue(s.endsWith(ESC + "*c1F" + ESC + "E" + ESC + "%-12345X@PJL EOJ\n" + ESC + "%-12345X"));
    // Fonts are defined before the job options and pages: Helvetica as typeface 4, the embedded
    // TrueType font replaced by Times.
    int helvDef = s.indexOf(ESC + "(19U" + ESC + "(s1p12.0v0s0b4T");
    assertTrue(helvDef > 0 && s.indexOf(ESC + "(s1p0s0b4101T") > 0);
    // -n2 shows as &l2X and -sduplex as &l1S, and these job options must come after the font
    // definitions.
    int options = s.indexOf(ESC + "&l2X" + ESC + "&l4H" + ESC + "&l1S\n");
    assertTrue(options > helvDef);
    // Page size and orientation are repeated for each page, hence 2.
    assertEquals(2, count(s, ESC + "&l26A" + ESC + "&l1O"));
    // This is the A4 landscape frame in decipoints: 595 x 842 pt becomes 5950 high by 8420 wide.
    assertTrue(s.contains(ESC + "*c5950.0y8420.0x0T"));
    // One form feed ends each page.
    assertEquals(2, count(s, "\f"));

    // The stroked rectangle and the filled square as HP-GL/2 paths (in 1/1016 inch).
    assertTrue(s.contains(ESC + "%0B;IN;SP1;PW0.7056;LA1,1,2,1,3,10.0;PU;PA1016.0,1016.0;PD3838.2"));
    // Points convert at 1016/72 per pt. The rectangle corner at 72 gives PA1016, its far corner at
    // 272 gives 3838.2, and the 2 pt pen is 0.7056 mm. The square's 300 gives 4233.33 and its 400
    // gives 5644.4.
    assertTrue(s.contains(";PU;PA4233.333333333334,4233.333333333334;PD5644.4"));
    // Text at its place (decipoints from the top left), TJ pieces joined.
    assertTrue(s.contains(ESC + "(s24.0V" + ESC + "&a920.0v720.0HHello (PCL)"));
    // Text is placed from the top left: 792 - 700 = 92 pt, or 920 decipoints, down, and 72 pt, or
    // 720, across. The TJ pieces with their kerning gap come out as one string.
    assertTrue(s.contains("Kerned"));
    // Page 2: T* moves the second line 20 pt down.
    assertTrue(s.contains("&a920.0v720.0HLine one"));
    // Line two sits at 700 - 20 = 680 pt, which is 112 pt from the top, hence 1120.
    assertTrue(s.contains("&a1120.0v720.0HLine two"));
  }

  @Test
  public void printsHexadecimalStrings() throws Exception
  {
    File pdf = new File(mDir, "hex.pdf");
    PDFGenerator gen = new PDFGenerator();
    gen.open(pdf.getPath());
    gen.newPage(612, 792);
    gen.setFont(new Font(StandardFont.getFont("Helvetica", false, false), 24));
    gen.setTextPosition(72, 700, 0);
    gen.drawText("Hello (PCL)");        // written as <...> Tj
    // appendStream writes raw content: a TJ array of hexadecimal strings placed at 72,600.
    gen.appendStream("BT 1 0 0 1 72 600 Tm [<4B6572> -100 <6E65645C>] TJ ET");
    gen.close();
    File pcl = new File(mDir, "hex.pcl");
    new PDF2PCL().convert(pdf.getPath(), pcl.getPath());
    String s = read(pcl);

    // The generator's hexadecimal Tj must print as plain text at the same place as in the fixture.
    assertTrue(s.contains(ESC + "&a920.0v720.0HHello (PCL)"), s);
    // 792 - 600 = 192 pt gives 1920. The last byte is printed literally as a backslash, directly
    // followed by the page's form feed.
    assertTrue(s.contains(ESC + "&a1920.0v720.0HKerned\\\f"), s);
  }

  @Test
  public void filterConvertsSelectedPage() throws Exception
  {
    File pdf = TestPDF.make(new File(mDir, "t.pdf"), null);
    File pcl = new File(mDir, "t.pcl");
    Filter f = new PDF2PCLFilterImpl();
    assertTrue(f.isInputFormatSupported("application/pdf"));
    assertFalse(f.isInputFormatSupported("text/plain"));
    f.setCopies(3);
    f.setMedia("A4");
    // Orientation 3 comes out as &l0O with a portrait A4 frame (8420 high, 5950 wide), unlike the
    // landscape option above.
    f.setOrientations(3);
    // Only page 2 is converted, so there is a single form feed and page 1's "Hello" is absent.
    f.setPageRanges("2");
    f.generate(pdf.getPath(), pcl.getPath());
    String s = read(pcl);

    assertTrue(s.contains(ESC + "&l3X"));
    assertTrue(s.contains(ESC + "&l26A" + ESC + "&l0O"));
    assertTrue(s.contains(ESC + "*c8420.0y5950.0x0T"));
    assertEquals(1, count(s, "\f"));
    assertTrue(s.contains("Line two") && !s.contains("Hello"));
  }

  @Test
  public void rejectsAFileThatIsNotAPDF() throws Exception
  {
    File txt = new File(mDir, "t.txt");
    Files.write(txt.toPath(), "not a PDF".getBytes(StandardCharsets.US_ASCII));
    // A text file must fail with IOException rather than produce PCL.
    assertThrows(IOException.class,
                 () -> new PDF2PCL().convert(txt.getPath(), new File(mDir, "t.pcl").getPath()));
  }

  @Test
  public void passesRawPCLOnceWithInheritedFontsAndKeepsBlankPages() throws Exception
  {
    File pdf = new File(mDir, "raw.pdf");
    try (PDDocument doc = new PDDocument())
    {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page))
      {
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
        cs.newLineAtOffset(72, 700);
        // Text wrapped in pcl tags is sent straight to the printer. The esc element becomes a raw
        // ESC, so ESC&l2H must appear exactly once.
        cs.showText("<pcl><control><esc/>&l2H</control></pcl>");
        cs.newLineAtOffset(0, -20);
        // sp becomes a space, and the text after the closing tag is printed as normal text again.
        cs.showText("<pcl><sp/>x</pcl>tail");
        cs.endText();
      }
      // The fonts are inherited from the page tree.
      doc.getPages().getCOSObject().setItem(COSName.RESOURCES, page.getCOSObject().getItem(COSName.RESOURCES));
      // With its own resources removed, the page's Helvetica can only be found on the parent page
      // tree node.
      page.getCOSObject().removeItem(COSName.RESOURCES);
      // An empty second page still ends with a form feed, hence 2.
      doc.addPage(new PDPage());
      doc.save(pdf);
    }
    File pcl = new File(mDir, "raw.pcl");
    new PDF2PCL().convert(pdf.getPath(), pcl.getPath());
    String s = read(pcl);

    assertEquals(1, count(s, ESC + "&l2H"));
    // After </pcl> the font is selected again and the rest of the text printed.
    assertTrue(s.matches("(?s).*H x\u001b\\(\\d+X\u001b\\(s12\\.0Vtail.*"), s);
    assertEquals(2, count(s, "\f"));
  }

  @Test
  public void movesTextInScaledTextSpaceAtCourierPitch10() throws Exception
  {
    File pdf = new File(mDir, "cour.pdf");
    try (PDDocument doc = new PDDocument())
    {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page))
      {
        cs.beginText();
        // Font size 1 scaled by the 12x text matrix gives 12 pt Courier, whose fixed pitch is 72 /
        // (0.6 x 12) = 10 characters per inch.
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 1);
        cs.setTextMatrix(new Matrix(12, 0, 0, 12, 72, 700));
        cs.showText("A");
        cs.newLineAtOffset(0, -2);            // 24 pt down in the scaled text space
        cs.showText("B");
        cs.endText();
      }
      doc.save(pdf);
    }
    File pcl = new File(mDir, "cour.pcl");
    new PDF2PCL().convert(pdf.getPath(), pcl.getPath());
    String s = read(pcl);

    // Fixed spacing (0p) at pitch 10.
    assertTrue(s.contains(ESC + "(s0p10.0h0s0b"), s);
    assertTrue(s.contains(ESC + "(s10.0H" + ESC + "&a920.0v720.0HA"), s);
    // B sits at 700 - 2 x 12 = 676 pt, which is 116 pt from the top, hence 1160. Each letter
    // selects pitch 10 before its position.
    assertTrue(s.contains(ESC + "(s10.0H" + ESC + "&a1160.0v720.0HB"), s);
  }
}
