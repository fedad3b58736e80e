package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSStream;

/**
 * A PDF stream: its dictionary, with its data raw or decoded through the whole /Filter chain.
 */
public class PDFStream extends PDFDictionary
{
  public PDFStream(COSStream stream)
  {
    super(stream);
  }

  /** The data with every filter of /Filter applied. */
  public byte[] getDecodedData() throws IOException
  {
    try (InputStream in = ((COSStream)mDict).createInputStream())
    {
      return in.readAllBytes();
    }
  }

  /** The data as stored in the file (after decryption), still encoded. */
  public byte[] getData() throws IOException
  {
    try (InputStream in = ((COSStream)mDict).createRawInputStream())
    {
      return in.readAllBytes();
    }
  }

  public boolean isStream()
  {
    return true;
  }

  public String toString()
  {
    return super.toString() + " stream";
  }
}
