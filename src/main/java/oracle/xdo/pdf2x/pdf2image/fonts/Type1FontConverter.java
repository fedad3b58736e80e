/*
 * Produces an AWT Type 1 font from the first source found: a compact /FontFile3 program converted
 * by CFFFToType1, a /FontFile program whose segments are rewritten into a loadable Type 1 file, or
 * else a standard system font picked from the /BaseFont name. Both embedded paths write a temp
 * file in tempDir that is removed at JVM exit and loaded with Font.createFont.
 */
package oracle.xdo.pdf2x.pdf2image.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.ByteArray;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.Hex;
import oracle.xdo.pdf2x.common.fonts.CFFFToType1;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class Type1FontConverter
  implements FontConverter
{
  public Font convert( PDFObject font, String tempDir ) throws IOException, FontFormatException
  {
    PDFObject  fontDesc = font.get("/FontDescriptor", true);
    PDFName    fontName = (PDFName)font.get("/BaseFont", true);
    Font         awtFont = null;

    PDFStream fontStream;
    if( fontDesc != null &&
        ( fontStream = (PDFStream)fontDesc.get( "/FontFile3", true )) != null )
    {
      CFFFToType1       cff = new CFFFToType1(fontStream);
      fontName              = cff.getFontName();
      File               tmp = TmpFile.createTmpFile("xdo",".tmp",tempDir);
      tmp.deleteOnExit();
      Logger.log("TmpFile="+tmp.getCanonicalPath(),1);
      OutputStream     out = new FileOutputStream(tmp);
      try
      {
        cff.convertToType1(out);
      }
      finally
      {
        out.close();
      }
      Logger.log("TmpFile size="+tmp.length(),1);
      awtFont = Font.createFont(Font.TYPE1_FONT, tmp);
    }
    else
    {
      PDFStream fontFileStream;
      if( fontDesc != null &&
          ( fontFileStream = (PDFStream)fontDesc.get( "/FontFile", true )) != null )
      {
        // /Length1 and /Length2 give the sizes of the clear-text and encrypted segments in the
        // decoded data, and both must be present as numbers.
        int length1 = (int)((PDFNumber)fontFileStream.get( "/Length1", true )).getValue();
        int length2 = (int)((PDFNumber)fontFileStream.get( "/Length2", true )).getValue();
        File          tmp = TmpFile.createTmpFile("xdo",".tmp",tempDir);
        tmp.deleteOnExit();
        Logger.log("TmpFile="+tmp.getCanonicalPath(),1);
        OutputStream  out = new FileOutputStream(tmp);
        ByteArray    data = new ByteArray(fontFileStream.getDecodedData());

        // Output first segment.
        for( int i = 0, ch; i < length1; i++ )
        {
          // Copying stops early if the data ends before Length1 bytes.
          if( ( ch = data.read() ) == -1 ) break;
          out.write( ch );
        }

        // Then get the first 4 bytes of the encrypted part to tell binary from hex
        int i, ch;
        boolean notAscii = false;
        // These four bytes come right after the clear segment and count toward Length2, which is
        // why the loops below start at i = 4.
        byte[] start = new byte[4];
        data.read(start);
        for( i = 0; i < 4; i++ )
        {
          char c = (char )((int)start[i]&0x000000FF);
          // Any byte that is not an ASCII letter or digit marks the encrypted segment as binary.
          if( !( (c>='0'&&c<='9') || (c>='a'&&c<='z') ||
                 (c>='A'&&c<='Z') ))
          {
            notAscii = true;
            break;
          }
        }

        // Binary data is rewritten as hex text, starting with the four saved bytes. A line break
        // goes before bytes 32, 64 and so on, so each line holds 32 source bytes.
        if( notAscii )
        {
          for( i = 0; i < 4; i++ ) print(Hex.hex(((int)start[i])&0xFF,2),out);
          for( ; i < length2; i++)
          {
            if( ( ch = data.read() ) == -1 ) break;
            if( ( i % 32 == 0 ) ) println( "", out );
            print(Hex.hex(ch&0xFF,2),out);
          }
          println("",out);
        }
        else
        {
          // Text-form data is copied unchanged.
          for( i = 0; i < 4; i++ ) out.write( ((int)start[i]) );
          for( ; i < length2; i++)
          {
            if( ( ch = data.read() ) == -1 ) break;
            out.write(ch);
          }
        }

        // Output third segment.
        for( i = 0; i < 8; i++ )
          println( "0000000000000000000000000000000000000000000000000000000000000000", out );
        // cleartomark follows the 512 zero characters written above and ends the file.
        println( "cleartomark", out );
        out.close();
        Logger.log("TmpFile size="+tmp.length(),1);

        awtFont = Font.createFont(Font.TYPE1_FONT, tmp);
      }
      else
      { 
        String pdfName = fontName.toString();
        String awtName = "Times New Roman";  // Use standard font
        int     awtSize = 0;
        // Without an embedded program, /Courier names map to Courier New, /Helvetica names to
        // Arial, and all others to Times New Roman. /Helvetica-BoldOblique gives Arial with BOLD
        // and ITALIC; only Oblique, not Italic, sets ITALIC here, and the size is 0.
        if( pdfName.startsWith("/Courier" ) )
        {
          awtName = "Monospaced";
          awtName = "Courier New";
        }
        else
        if( pdfName.startsWith("/Helvetica" ) )
          awtName = "Arial";

        if( pdfName.indexOf("Bold") > 0 ) awtSize |= Font.BOLD;
        if( pdfName.indexOf("Oblique") > 0 ) awtSize |= Font.ITALIC;

        awtFont = new Font(awtName,awtSize,0);
      }
    }

    return awtFont;
  }

  /**
   * Writes s and a newline as ISO-8859-1 bytes, one byte per char. A write failure is logged, not
   * thrown, so the caller carries on with a file that may be incomplete.
   */
  private static void println( String s, OutputStream out )
  {
    try
    {
      out.write(s.getBytes("ISO8859_1"));
      out.write("\n".getBytes("ISO8859_1"));
    }
    catch( IOException e ) { Logger.log(e); }
  }

  /**
   * Same as println, without the newline.
   */
  private static void print( String s, OutputStream out )
  {
    try
    {
      out.write(s.getBytes("ISO8859_1"));
    }
    catch( IOException e ) { Logger.log(e); }
  }
}
