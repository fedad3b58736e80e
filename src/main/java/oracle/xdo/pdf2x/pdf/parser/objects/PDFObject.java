package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * Base of the PDF objects handed to the converters. Each object wraps the object that the
 * underlying PDF library has read. Dictionary keys and name values carry their leading slash.
 * An object read as indirect object N has the object number N, a direct object has 0.
 */
public abstract class PDFObject
{
  protected int mObjNo = 0;
  protected int mGenNo = 0;

  /**
   * Wraps a parsed object, or returns null for null.
   */
  public static PDFObject wrap(Object base)
  {
    if (base == null)
      return null;
    PDFObject obj;
    if (base instanceof COSObject)
      obj = new PDFRef((COSObject)base);
    else if (base instanceof COSStream)
      obj = new PDFStream((COSStream)base);
    else if (base instanceof COSDictionary)
      obj = new PDFDictionary((COSDictionary)base);
    else if (base instanceof COSArray)
      obj = new PDFArray((COSArray)base);
    else if (base instanceof COSName)
      obj = new PDFName((COSName)base);
    else if (base instanceof COSNumber)
      obj = new PDFNumber(base instanceof COSInteger ? ((COSInteger)base).longValue()
                          : (double)((COSNumber)base).floatValue());
    else if (base instanceof COSBoolean)
      obj = new PDFBoolean(((COSBoolean)base).getValue());
    else if (base instanceof COSString)
      obj = new PDFString((COSString)base);
    else if (base instanceof Operator)
      obj = new PDFKeyword(((Operator)base).getName());
    else
      obj = new PDFNull();

    if (base instanceof COSBase && !(base instanceof COSObject) && !(base instanceof COSNull))
    {
      COSObjectKey key = ((COSBase)base).getKey();
      if (key != null)
      {
        obj.mObjNo = (int)key.getNumber();
        obj.mGenNo = key.getGeneration();
      }
    }
    return obj;
  }

  /**
   * Returns the value of the key (with its slash, e.g. "/Font"), or null when the key is absent
   * or this object is not a dictionary. With resolve, a reference is followed to its object.
   */
  public PDFObject get(String key, boolean resolve) throws IOException
  {
    return null;
  }

  public int getObjectNo()
  {
    return mObjNo;
  }

  public int getGenerationNo()
  {
    return mGenNo;
  }

  public boolean isArray()
  {
    return false;
  }

  public boolean isStream()
  {
    return false;
  }

  public boolean isName()
  {
    return false;
  }

  public boolean isObjRef()
  {
    return false;
  }
}
