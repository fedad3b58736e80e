package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;

/**
 * A PDF array.
 */
public class PDFArray extends PDFObject
{
  private COSArray mArray;

  public PDFArray(COSArray array)
  {
    mArray = array;
  }

  /**
   * Returns the element at the index; with resolve, a reference is followed to its object.
   */
  public PDFObject elemetAt(int index, boolean resolve) throws IOException
  {
    return wrap(resolve ? mArray.getObject(index) : mArray.get(index));
  }

  public int size()
  {
    return mArray.size();
  }

  public boolean isArray()
  {
    return true;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; i < mArray.size(); i++)
    {
      sb.append(i == 0 ? "" : " ").append(wrap(mArray.get(i)));
    }
    return sb.append("]").toString();
  }
}
