/*
 * Converts a PDF file into a PCL file by handing both paths to PDF2PCL. The setters translate
 * print options into pdf2x-prefixed entries of one Properties object. generate passes that object
 * to the converter only when at least one option is set, so setters must be called before generate
 * to take effect. isInputFormatSupported accepts the PDF and generic binary types, and the
 * reported output type is always PCL.
 */
package oracle.xdo.delivery.filter;

import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf2pcl.PDF2PCL;

/**
 * PDF2PCL Filter implementation
 *
 */
public class PDF2PCLFilterImpl implements Filter
{
  private static final String[] mSupportedFormats
      = {"application/pdf","application/octet-stream" };

  /**
   * Collects converter options across setter calls. A later call for the same key replaces the
   * earlier value, and nothing clears the object, so options carry over into every later generate
   * call on this instance.
   */
  Properties mProps = new Properties();

  public PDF2PCLFilterImpl()
  {
  }

  public void generate(String inputFile, String outputFile)
    throws Exception
  {
    PDF2PCL pdf2pcl = new PDF2PCL();
    if (mProps.size() > 0)
    {
        pdf2pcl.setConfig(mProps);
    }
    pdf2pcl.convert(inputFile, outputFile);
  }

  public String getOutputFormat()
  {
    return "application/vnd.hp-PCL";
  }

  public boolean isInputFormatSupported(String type)
  {
    for (int i = 0; i < mSupportedFormats.length; i++)
    {
      // A null type throws NullPointerException because equals is called on it; matching is exact
      // and case-sensitive.
      if (type.equals(mSupportedFormats[i]))
        return true;
    }

    return false;
  }

  public void setCopies(int numCopies)
  {
    // Stored as text, e.g. 2 becomes "2".
    mProps.setProperty("pdf2x-copies", numCopies+"");
  }

  public void setMedia(String media)
  {
    // tray selections are ignored; only paper sizes are mapped
    if (!(media.equals("Tray1") ||
          media.equals("Tray2") ||
          media.equals("Tray3")))
    {
      // Only the seven listed names, matched case-sensitively, are mapped; any other value leaves
      // a previously set media size in place.
      if (media.equals("Letter"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "letter");
      }
      else if (media.equals("Legal"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "legal");
      }
      else if (media.equals("A3"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "a3");
      }
      else if (media.equals("A4"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "a4");
      }
      else if (media.equals("A5"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "a5");
      }
      else if (media.equals("B4"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "b4");
      }
      else if (media.equals("B5"))
      {
        mProps.setProperty("pdf2x-media-size-name",
                           "b5");
      }
    }
  }

  public void setOrientations(int orientation)
  {
    // Only 3 and 4 are mapped; any other value leaves the orientation option unchanged.
    if (orientation == 3)
    {
      mProps.setProperty("pdf2x-page-orientation", "portrait");
    }
    else if (orientation == 4)
    {
      mProps.setProperty("pdf2x-page-orientation", "landscape");
    }
  }

  public void setPageRanges(String range)
  {
    mProps.setProperty("pdf2x-page-ranges", range);
  }

  public void setSides(String sides)
  {
    mProps.setProperty("pdf2x-sides", sides);
  }

  public static void main(String[] args)
  {
    try
    {
      Logger.setLevel(1);

      String infile = "D:/tmp/pclcheck/xdochksample.pdf";

      String outfile = "D:/tmp/pclcheck/out"
        + System.currentTimeMillis() + ".pcl";

      Filter filter = new PDF2PCLFilterImpl();

      filter.setCopies(2);

      filter.generate(infile, outfile);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
