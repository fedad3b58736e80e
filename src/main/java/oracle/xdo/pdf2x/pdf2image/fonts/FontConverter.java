package oracle.xdo.pdf2x.pdf2image.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 * Makes a Java font of a PDF font dictionary, writing any temporary font file in tempDir.
 */
public interface FontConverter
{
  public Font convert(PDFObject font, String tempDir) throws IOException, FontFormatException;
}
