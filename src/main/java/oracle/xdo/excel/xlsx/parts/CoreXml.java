package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * The core properties "docProps/core.xml": the time the package was written.
 */
public class CoreXml implements Part
{
  public String getEntryName()
  {
    return "docProps/core.xml";
  }

  public String getPartName()
  {
    return "/docProps/core.xml";
  }

  public String getPartNameRelative()
  {
    return "../docProps/core.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-package.core-properties+xml";
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
    out.println("<dcterms:created xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:created>");
    out.println("<dcterms:modified xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:modified>");
    out.println("</cp:coreProperties>");
    out.closeEntry();
  }
}
