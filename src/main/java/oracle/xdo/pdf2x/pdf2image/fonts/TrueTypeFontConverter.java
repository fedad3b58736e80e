/*
 * Builds an AWT font for a simple TrueType font. An embedded /FontFile2 stream is decoded, written
 * to a temp file and loaded with Font.createFont. Without one, a system font is looked up by the
 * /BaseFont name with bold and italic style bits, and that font has size 0.
 */
package oracle.xdo.pdf2x.pdf2image.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class TrueTypeFontConverter
  implements FontConverter
{
  public Font convert( PDFObject font, String tempDir ) throws IOException, FontFormatException
  {
    PDFObject  fontDesc = font.get("/FontDescriptor", true);
    String     fontName = font.get("/BaseFont", true).toString();
    Font         awtFont = null;
    PDFStream  ttfStream = null;
    // A font with no /FontDescriptor is treated as not embedded.
    if( fontDesc != null ) ttfStream = (PDFStream)fontDesc.get( "/FontFile2", true );
    if( ttfStream != null )
    {
      File   tmp = TmpFile.createTmpFile("xdo",".tmp",tempDir);
      tmp.deleteOnExit();
      OutputStream out = new FileOutputStream(tmp);
      try
      {
        out.write(ttfStream.getDecodedData());
      }
      finally
      {
        out.close();
      }
      awtFont = Font.createFont(Font.TRUETYPE_FONT, tmp);
    }
    else
    {
      Logger.log("TrueType font is not embedded.",5);
      Logger.log("Font obj="+font.getObjectNo()+" "+font.getGenerationNo()+" obj" +
                  "/BaseFont="+font.get("/BaseFont", true).toString(),5);

      // Use a system font named after the base font
      String awtName = "Times New Roman";   
      int     awtSize = 0;
      // Style words count only past position 0, so /Arial,BoldItalic sets BOLD here and ITALIC on
      // the next test.
      if( fontName.indexOf("Bold") > 0 ) awtSize |= Font.BOLD;
      if( fontName.indexOf("Oblique") > 0 ||
          fontName.indexOf("Italic") > 0 ) awtSize |= Font.ITALIC;
      // Keeps the text before any comma minus the leading slash, so /Arial,BoldItalic becomes
      // Arial.
      awtName = fontName.split(",")[0].substring(1);
      awtFont = new Font(awtName,awtSize,0);
    }

    return awtFont;
  }
}
