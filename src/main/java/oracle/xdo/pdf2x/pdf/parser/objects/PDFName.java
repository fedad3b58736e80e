package oracle.xdo.pdf2x.pdf.parser.objects;

import org.apache.pdfbox.cos.COSName;

/**
 * A PDF name. toString gives it with its slash, e.g. "/Font".
 */
public class PDFName extends PDFObject
{
  private String mName;

  PDFName(COSName name)
  {
    mName = name.getName();
  }

  /**
   * @param name the name without its slash
   */
  public PDFName(String name)
  {
    mName = name;
  }

  public boolean isName()
  {
    return true;
  }

  public String toString()
  {
    return "/" + mName;
  }
}
