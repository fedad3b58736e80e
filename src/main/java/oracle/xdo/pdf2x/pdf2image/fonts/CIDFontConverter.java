/*
 * Turns a CID font whose descriptor embeds a TrueType program under /FontFile2 into an AWT font.
 * The decoded stream is parsed as a TrueType font and passed through TTFSubsetToTTF, and the
 * resulting bytes are written to a temporary file that Font.createFont then loads. Any other CID
 * font yields null, so callers need a fallback.
 */
package oracle.xdo.pdf2x.pdf2image.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Converts CID fonts with an embedded TrueType program (/FontFile2)
 * into AWT fonts. Other CID fonts are not converted.
 */
public class CIDFontConverter
  implements FontConverter
{
  public Font convert( PDFObject subFont, String tempDir ) throws IOException, FontFormatException
  {
    PDFObject  fontDesc = subFont.get("/FontDescriptor", true);
    String     fontName = subFont.get("/BaseFont", true).toString().substring(1).trim();
    // A missing /FontFile2 leaves fontData null and skips to the /FontFile3 check.
    PDFStream  fontData = (PDFStream)fontDesc.get( "/FontFile2", true );
    if( fontData != null )
    {
      TrueTypeFont    tt = new TrueTypeFont(fontData.getDecodedData(),0);
      TTFSubsetToTTF conv = new TTFSubsetToTTF(tt);
      byte[]           d = conv.convert(); 
      
      // Font.createFont is given a file rather than the bytes, so the converted data goes through
      // a temp file in tempDir, which deleteOnExit removes when the JVM ends.
      File             tmp = TmpFile.createTmpFile("xdo",".tmp",tempDir);
      tmp.deleteOnExit();
      Logger.log("TmpFile="+tmp.getCanonicalPath(),1);
      OutputStream out = new FileOutputStream(tmp);
      try
      {
        out.write(d);
      }
      finally
      {
        // Closing in finally flushes the file before createFont reads it, and releases the handle
        // if the write fails.
        out.close();
      }
      Logger.log("TmpFile size="+tmp.length(),1);
      
      return Font.createFont(Font.TRUETYPE_FONT, tmp);
    }
    
    fontData = (PDFStream)fontDesc.get( "/FontFile3", true );
    if( fontData == null )
    {
      Logger.log("CID font is not embedded and/or not using Identity encoding. Use printer font instead.",5);
      return null;
    } 
    
    return null;
  }

  private Font createAwtFont( byte[] fontData, String tempDir ) throws IOException, FontFormatException
  {
      File tmp = TmpFile.createTmpFile("xdo", ".tmp", tempDir);
      tmp.deleteOnExit();
      OutputStream out = new FileOutputStream(tmp);
      out.write(fontData);
      out.close();
      return Font.createFont(Font.TRUETYPE_FONT, tmp);
  }

}
