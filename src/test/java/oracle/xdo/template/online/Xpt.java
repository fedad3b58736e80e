package oracle.xdo.template.online;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Layout templates and data for the tests of the layout-template area.
 */
public final class Xpt
{
  public static final String DATA = "<DATA><ROW><DEPT>A</DEPT><NAME>x</NAME><AMT>1</AMT></ROW>"
    + "<ROW><DEPT>A</DEPT><NAME>y</NAME><AMT>2</AMT></ROW>"
    + "<ROW><DEPT>B</DEPT><NAME>z</NAME><AMT>5</AMT></ROW></DATA>";

  private Xpt()
  {
  }

  /**
   * @return a zip holding the entries given as name, text, name, text...
   */
  public static byte[] zip(String... entries) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out))
    {
      for (int i = 0; i < entries.length; i += 2)
      {
        z.putNextEntry(new ZipEntry(entries[i]));
        z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
      }
    }
    return out.toByteArray();
  }

  /**
   * @return the XSLT result (XSL-FO) of the stylesheet on the data, through FOProcessor
   */
  public static String foOf(oracle.xml.parser.v2.XMLDocument xsl, String data) throws Exception
  {
    ByteArrayOutputStream x = new ByteArrayOutputStream();
    xsl.print(x);
    oracle.xdo.template.FOProcessor p = new oracle.xdo.template.FOProcessor();
    p.setData(new java.io.ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    p.setTemplate(new java.io.ByteArrayInputStream(x.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat((byte)19);
    p.generate();
    return out.toString("UTF-8");
  }

  /**
   * @return an .xpt whose layout is a Report with the given body items
   */
  public static byte[] report(String body) throws Exception
  {
    return zip("layout.xml", "<Report><DataType node=\"/DATA/ROW/AMT\" type=\"number\"/>"
               + "<Page><Body>" + body + "</Body></Page></Report>");
  }
}
