package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;

/**
 * Merges PDF documents, in the order given, into one (on Apache PDFBox).  With the property
 * pdf_merge_dests set to true the bookmarks (outlines) and named destinations of the inputs are
 * kept in the result; otherwise the result has none.
 */
public class PDFDocMerger
{
  public static final String PDF_MERGE_DESTS = "pdf_merge_dests";

  private Object[] mInputs;
  private OutputStream mOutput;
  private Properties mConfig = new Properties();

  /**
   * @param inputs file paths (String or File), InputStreams or byte arrays of the documents.
   */
  public PDFDocMerger(Object[] inputs, OutputStream out)
  {
    mInputs = inputs;
    mOutput = out;
  }

  public void setConfig(String name, String value)
  {
    mConfig.setProperty(name, value);
  }

  public void process() throws XDOException
  {
    boolean keepDests = "true".equalsIgnoreCase(mConfig.getProperty(PDF_MERGE_DESTS));
    Vector sources = new Vector();
    try (PDDocument result = new PDDocument())
    {
      PDFMergerUtility merger = new PDFMergerUtility();
      for (int i = 0; i < mInputs.length; i++)
      {
        PDDocument doc = load(mInputs[i]);
        sources.addElement(doc);
        merger.appendDocument(result, doc);
      }
      if (!keepDests)
      {
        result.getDocumentCatalog().setDocumentOutline(null);
        PDDocumentNameDictionary names = result.getDocumentCatalog().getNames();
        if (names != null)
          names.setDests(null);
      }
      result.save(mOutput);
      mOutput.flush();
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      throw new XDOException(e);
    }
    finally
    {
      for (int i = 0; i < sources.size(); i++)
      {
        try
        {
          ((PDDocument) sources.elementAt(i)).close();
        }
        catch (Exception e)
        {
          Logger.log(e, 4);
        }
      }
    }
  }

  private static PDDocument load(Object input) throws Exception
  {
    if (input instanceof String)
      return Loader.loadPDF(new File((String) input));
    if (input instanceof File)
      return Loader.loadPDF((File) input);
    if (input instanceof byte[])
      return Loader.loadPDF((byte[]) input);
    if (input instanceof InputStream)
      return Loader.loadPDF(((InputStream) input).readAllBytes());
    throw new XDOException("Not a PDF input: " + input);
  }
}
