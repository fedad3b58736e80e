/*
 * Tests PagedHTMLGenerator, which writes every page into one HTML file next to a ".rec" page index
 * and a ".bkm" bookmark file. The main test builds two pages with a heading, links, a page
 * reference, a list, a bordered cell and an image. It then uses the .rec offsets to cut each page
 * out of the file and checks its markup. A second test reruns that test in a separate JVM through
 * main and checks that the written image outlives the process. A third test checks how comment
 * text is escaped.
 */
package oracle.xdo.flowgenerator.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Comment;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.PageRef;
import oracle.xdo.flowgenerator.chunks.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PagedHTMLGeneratorTest
{
  /**
   * Adds the chunks to a new paragraph in the order given.
   */
  private static Paragraph para(Chunk... chunks)
  {
    Paragraph p = new Paragraph();
    for (Chunk c : chunks)
      p.addChunk(c);
    return p;
  }

  @Test
  public void writesPagesWithIndexAndBookmarks(@TempDir Path dir) throws Exception
  {
    String path = dir.resolve("o.html").toString();
    BufferedImage bi = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(bi, "png", png);

    PagedHTMLGenerator h = new PagedHTMLGenerator();
    Properties p = new Properties();
    p.setProperty("paginated-html-filepath", path);
    p.setProperty("html-image-dir", dir.toString());
    // Images are written into dir but referenced with the "img/" prefix; the separate-JVM test
    // strips that prefix to find the file in dir.
    p.setProperty("html-image-base-uri", "img/");
    h.setProperties(p);
    h.open(path);
    // Stored before the first page; in the .bkm file the empty parent appears as "root" and the
    // space in the title as "+".
    h.storeBookmarkInfo("b1", "", "d1", "Chapter 1");
    h.newPage();
    // 0xff0000 comes out as color:#ff0000 in the span style.
    Font bold = h.getFont("Helvetica", Font.BOLD, 14f, 0xff0000);
    Font plain = h.getFont("Times", Font.PLAIN, 10f, 0);
    // LinkDest START emits an empty anchor with id "d1" ahead of the text, inside the h1 set by
    // header level 1.
    Paragraph title = para(new LinkDest("d1", LinkDest.START), new Text("Page one", bold, null));
    title.setHeaderLevel(1);
    h.addParagraph(title);
    // The "&" in the URI must be written as "&amp;"; LinkSrc d1 becomes href="#d1", and PageRef d1
    // resolves to 1 because d1 sits on page one.
    h.addParagraph(para(new Text("See ", plain, null), new LinkURI("http://127.0.0.1/x?a=1&b=2", LinkURI.START),
                        new Text("site", plain, null), new LinkURI(null, LinkURI.END),
                        new Text(" and ", plain, null), new LinkSrc("d1", LinkSrc.START),
                        new Text("top", plain, null), new LinkSrc("d1", LinkSrc.END),
                        new Text(" on page ", plain, null), new PageRef("d1", plain)));
    List list = new List();
    for (String s : new String[] {"one", "two"})
    {
      ListItem li = new ListItem();
      li.addListLabel(para(new Text("1.", plain, null)));
      li.addListBody(para(new Text(s, plain, null)));
      list.addListItem(li);
    }
    h.addList(list);
    h.startTable(new TableAttribute());
    h.startRow();
    CellAttribute ca = new CellAttribute();
    ca.setBorderType(CellAttribute.BORDER_SOLID);
    ca.setBorderWidth(1f);
    h.startCell(ca);
    h.addParagraph(para(new Text("cell", plain, null)));
    h.endCell();
    h.endRow();
    h.endTable();
    // Sizes of -1 keep the natural size, so the 96x48 pixel image is written as 72pt by 36pt, 0.75
    // point per pixel.
    h.addParagraph(para(new Image(png.toByteArray(), -1, -1, "pic", null, null), new PageNumber(plain, 1)));
    h.newPage();
    h.addParagraph(para(new Text("Page two", plain, null)));
    h.close();

    byte[] all = Files.readAllBytes(new File(path).toPath());
    String rec = new String(Files.readAllBytes(new File(path + ".rec").toPath()), StandardCharsets.ISO_8859_1);
    // Records are split on "\r": "COMPLETED", then one per page made of a ten-digit offset, one
    // separator character and a length.
    String[] r = rec.split("\r");
    assertEquals("COMPLETED", r[0]);
    assertEquals(3, r.length);
    int off1 = Integer.parseInt(r[1].substring(0, 10)), len1 = Integer.parseInt(r[1].substring(11));
    int off2 = Integer.parseInt(r[2].substring(0, 10)), len2 = Integer.parseInt(r[2].substring(11));
    assertEquals(0, off1);
    // Pages lie back to back: page two starts at page one's length and ends at the end of the
    // file.
    assertEquals(len1, off2);
    assertEquals(all.length, off2 + len2);
    String page1 = new String(all, off1, len1, StandardCharsets.UTF_8);
    String page2 = new String(all, off2, len2, StandardCharsets.UTF_8);
    // Each slice must be a complete HTML document ending in "</html>" and a newline.
    assertTrue(page1.startsWith("<!DOCTYPE html>") && page1.endsWith("</html>\n"));
    assertTrue(page1.contains("<h1><a id=\"d1\"></a><span style=\"font-family:Helvetica;font-size:14pt;"
                              + "font-weight:bold;color:#ff0000;\">Page one</span></h1>"), page1);
    assertTrue(page1.contains("<a href=\"http://127.0.0.1/x?a=1&amp;b=2\">"), page1);
    assertTrue(page1.contains("<a href=\"#d1\"><span style=\"font-family:Times;font-size:10pt;color:#000000;\">top</span></a>"));
    assertTrue(page1.contains(">1</span></a></p>"), "page reference gives page 1");
    // The list is an ol whose li holds the body paragraph "one".
    assertTrue(page1.matches("(?s).*<ol[^>]*>\\n<li><p><span[^>]*>one</span></p>\\n</li>.*</ol>.*"), page1);
    assertTrue(page1.contains("border-top:1pt solid #000000;") && page1.contains(">cell<"));
    assertTrue(page1.matches("(?s).*<img src=\"img/xdoimg[^\"]*\\.png\" style=\"width:72pt;height:36pt;\" alt=\"pic\" />.*"), page1);
    assertTrue(!page1.contains("Page two") && page2.contains("Page two") && !page2.contains("Page one"));
    String bkm = new String(Files.readAllBytes(new File(path + ".bkm").toPath()), StandardCharsets.ISO_8859_1);
    assertEquals("COMPLETED\r1 b1 root d1 Chapter+1\r", bkm);
  }

  /** Runs the test above in a JVM of its own: java -cp ... PagedHTMLGeneratorTest dir */
  public static void main(String[] pArgs) throws Exception
  {
    new PagedHTMLGeneratorTest().writesPagesWithIndexAndBookmarks(Path.of(pArgs[0]));
  }

  @Test
  public void keepsImagesAfterTheProgramEnds(@TempDir Path dir) throws Exception
  {
    // Launches a child JVM from the same java.home and class path to run main on dir; exit code 0
    // means the main test passed there.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                                   System.getProperty("java.class.path"), getClass().getName(), dir.toString())
      .inheritIO().start();
    assertEquals(0, p.waitFor());
    Matcher m = Pattern.compile("img/(xdoimg[^\"]*)").matcher(Files.readString(dir.resolve("o.html")));
    assertTrue(m.find());
    // The image named in o.html must still exist after the child process has ended.
    assertTrue(Files.exists(dir.resolve(m.group(1))), m.group(1));
  }

  @Test
  public void keepsCommentTextInsideTheComment(@TempDir Path dir) throws Exception
  {
    String path = dir.resolve("c.html").toString();
    PagedHTMLGenerator h = new PagedHTMLGenerator();
    Properties p = new Properties();
    p.setProperty("paginated-html-filepath", path);
    h.setProperties(p);
    h.open(path);
    h.newPage();
    // "--" cannot appear inside an HTML comment, so the text "a--->b" must come out as "a- - ->b",
    // prefixed by the author "me".
    h.addParagraph(para(new Comment("me", "a--->b", null)));
    h.close();
    String html = Files.readString(Path.of(path));
    assertTrue(html.contains("<!-- me: a- - ->b -->"), html);
  }
}
