package oracle.xdo.pdf2x.pdf.parser;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 * A PDF file opened for reading. The cross-reference data, decryption and the stream filters are
 * handled by Apache PDFBox; the objects come out as PDFObject. An encrypted file is opened with
 * the "pdf-open-password" of the properties, or else with the "pdf-permissions-password".
 */
public class PDFFile
{
  private PDDocument mDoc;

  public PDFFile(String path, Properties props) throws IOException
  {
    String userPass = props == null ? "" : props.getProperty("pdf-open-password", "");
    String ownerPass = props == null ? "" : props.getProperty("pdf-permissions-password", "");
    try
    {
      mDoc = Loader.loadPDF(new File(path), userPass);
    }
    catch (InvalidPasswordException e)
    {
      if (ownerPass.length() == 0)
        throw e;
      Logger.log("The open password did not open " + path + ", trying the permissions password.", 1);
      mDoc = Loader.loadPDF(new File(path), ownerPass);
    }
  }

  public int getNumberOfPages() throws IOException
  {
    return mDoc.getNumberOfPages();
  }

  /**
   * Returns the page dictionary of the 0-based page index. Resources inherited from the page
   * tree are put into the page, where the converters read them.
   */
  public PDFObject getPage(int index) throws IOException
  {
    PDPage page = mDoc.getPage(index);
    if (!page.getCOSObject().containsKey(COSName.RESOURCES) && page.getResources() != null)
      page.getCOSObject().setItem(COSName.RESOURCES, page.getResources().getCOSObject());
    return PDFObject.wrap(page.getCOSObject());
  }

  public void close() throws IOException
  {
    mDoc.close();
  }
}
