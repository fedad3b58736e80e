/*
 * Wraps a parsed dictionary so that converters can look up a value by key, with or without the
 * leading slash, follow references on request, and print the dictionary in PDF syntax.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;

/**
 * A PDF dictionary.
 */
public class PDFDictionary extends PDFObject
{
  protected COSDictionary mDict;

  public PDFDictionary(COSDictionary dict)
  {
    mDict = dict;
  }

  public PDFObject get(String key, boolean resolve) throws IOException
  {
    // One leading slash is stripped, so "/Font" and "Font" find the same key.
    COSName name = COSName.getPDFName(key.startsWith("/") ? key.substring(1) : key);
    COSBase val = resolve ? mDict.getDictionaryObject(name) : mDict.getItem(name);
    // An explicit null value comes back as null, just like an absent key, not as a PDFNull.
    if (val instanceof COSNull)
      return null;
    return wrap(val);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("<<");
    for (COSName key : mDict.keySet())
    {
      // Values are written unresolved, so a reference prints as "N G R".
      sb.append(" /").append(key.getName()).append(' ').append(wrap(mDict.getItem(key)));
    }
    return sb.append(" >>").toString();
  }
}
