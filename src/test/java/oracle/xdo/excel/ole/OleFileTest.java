/*
 * Tests the OLE compound-file reader and writer against Apache POI. Each test builds a real .xls
 * with HSSF and reads its streams through POIFS into a map from name to bytes. It then compares
 * that map with what OleReader returns, or with what OleWriter wrote through the copy helper. That
 * round trip opens a reader and a writer, adds every reader element in order, and closes the
 * writer before the reader.
 */
package oracle.xdo.excel.ole;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OleFileTest
{
  @TempDir
  Path dir;

  /**
   * Writes a one-sheet workbook whose column A holds "row 0" to "row N-1", so the row count sets
   * the size of the Workbook stream; the copy test uses 20 and 5000 rows to get a small and a
   * large stream.
   */
  private File xls(int rows) throws IOException
  {
    File f = dir.resolve("in" + rows + ".xls").toFile();
    try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f))
    {
      HSSFSheet s = wb.createSheet("S");
      for (int i = 0; i < rows; i++)
        s.createRow(i).createCell(0).setCellValue("row " + i);
      wb.write(out);
    }
    return f;
  }

  /**
   * Reads only the root's direct children and casts each one to DocumentEntry, so the file must
   * hold no sub-directories; POIFS opens it read-only.
   */
  private static Map<String, byte[]> poiStreams(File f) throws IOException
  {
    Map<String, byte[]> m = new HashMap<>();
    try (POIFSFileSystem fs = new POIFSFileSystem(f, true))
    {
      DirectoryEntry root = fs.getRoot();
      for (Entry e : root)
      {
        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry) e))
        {
          m.put(e.getName(), in.readAllBytes());
        }
      }
    }
    return m;
  }

  /** Copies every entry of src; the "Workbook" stream is replaced by data when data is given. */
  private File copy(File src, byte[] data, String name) throws IOException
  {
    File out = dir.resolve(name).toFile();
    OleReader r = new OleReader();
    r.open(src.getPath());
    OleWriter w = new OleWriter();
    w.open(out.getPath());
    // Elements are added in the reader's order; a Workbook element gets the replacement bytes when
    // data is given, and every other element is passed the reader as the source of its existing
    // content.
    for (Object o : r.getElements())
    {
      Element e = (Element) o;
      if (data != null && e.isWorkbook())
        w.addElement(e, data);
      else
        w.addElement(e, r);
    }
    // The writer is closed while the reader is still open, because elements added with
    // addElement(e, r) name the reader as their source.
    w.close();
    r.close();
    return out;
  }

  @Test
  void readsEveryStreamLikePoi() throws Exception
  {
    File src = xls(20);
    Map<String, byte[]> expected = poiStreams(src);
    OleReader r = new OleReader();
    r.open(src.getPath());
    Vector elements = r.getElements();
    // The reader must list the root entry first.
    assertTrue(((Element) elements.elementAt(0)).isRoot());
    int files = 0;
    for (Object o : elements)
    {
      Element e = (Element) o;
      // Root and directory elements are skipped and not counted, so files must end up equal to the
      // number of streams POI found.
      if (e.getType() != Element.TYPE_FILE)
        continue;
      files++;
      OleInputStream in = r.getInputStream(e);
      byte[] b = new byte[e.getSize()];
      // One read call must return the whole stream, not a partial count.
      assertEquals(b.length, in.read(b, 0, b.length));
      assertArrayEquals(expected.get(e.getName()), b, e.getName());
    }
    r.close();
    assertEquals(expected.size(), files);
  }

  @Test
  void copiesSmallAndLargeStreams() throws Exception
  {
    for (int rows : new int[] { 20, 5000 })
    {
      File src = xls(rows);
      File out = copy(src, null, "copy" + rows + ".xls");
      Map<String, byte[]> a = poiStreams(src), b = poiStreams(out);
      // Both files must have the same entry names with identical bytes, and the copy must still
      // open as a workbook with "row 3" in A4.
      assertEquals(a.keySet(), b.keySet());
      for (String k : a.keySet())
        assertArrayEquals(a.get(k), b.get(k), k);
      try (HSSFWorkbook wb = new HSSFWorkbook(Files.newInputStream(out.toPath())))
      {
        assertEquals("row 3", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
      }
    }
  }

  @Test
  void writesBytesOfAnySize() throws Exception
  {
    File src = xls(20);
    // 3000 bytes go to the small-block stream; 8 MB need more BAT blocks than the header holds.
    for (int size : new int[] { 3000, 8 * 1024 * 1024 })
    {
      byte[] data = new byte[size];
      // Seeding Random with the size makes the data repeatable for each size.
      new Random(size).nextBytes(data);
      File out = copy(src, data, "bytes" + size + ".ole");
      // POI must find exactly the replaced bytes under the name "Workbook", and OleReader must
      // return the same bytes below.
      assertArrayEquals(data, poiStreams(out).get("Workbook"));
      OleReader r = new OleReader();
      r.open(out.getPath());
      for (Object o : r.getElements())
      {
        Element e = (Element) o;
        if (e.isWorkbook())
        {
          byte[] b = new byte[size];
          assertEquals(size, r.getInputStream(e).read(b, 0, size));
          assertTrue(Arrays.equals(data, b));
        }
      }
      r.close();
    }
  }

  @Test
  void rejectsFileThatIsNoOle() throws Exception
  {
    File f = dir.resolve("x.xls").toFile();
    // A kilobyte with no compound-file header must make open throw an IOException that names the
    // signature.
    Files.write(f.toPath(), new byte[1024]);
    OleReader r = new OleReader();
    IOException e = assertThrows(IOException.class, () -> r.open(f.getPath()));
    assertTrue(e.getMessage().contains("signature"));
  }
}
