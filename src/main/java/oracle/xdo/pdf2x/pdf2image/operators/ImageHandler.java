/*
 * Draws a PDF image XObject onto a Graphics2D. JPEG data is read with ImageIO, and other data is
 * unpacked pixel by pixel into ARGB through the colour space from ColorSpaceHandler. Anything that
 * cannot be turned into an image becomes a light gray square, including CCITT fax data and
 * unmapped colour spaces.
 */
package oracle.xdo.pdf2x.pdf2image.operators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import oracle.xdo.common.image.ImageDecoder;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFBoolean;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class ImageHandler
{
	private Graphics2D    mG2D;
	
	public ImageHandler( Graphics2D g2d )
	{
		mG2D = g2d;
	}
	
	public void drawImage( PDFStream imageObj ) throws IOException
	{
		double       width = ((PDFNumber)imageObj.get("/Width",true)).getValue();
		double      height = ((PDFNumber)imageObj.get("/Height",true)).getValue();
		int     bitsPerComp = (int)((PDFNumber)imageObj.get("/BitsPerComponent",true)).getValue();
		PDFObject colorSpace = imageObj.get("/ColorSpace",true);
		ColorSpace        cs = null;
		// With no /ColorSpace, cs stays null and the image is drawn as the gray square unless it
		// is JPEG.
		if( colorSpace != null ) 
			cs = ColorSpaceHandler.convertColorSpace(colorSpace);
		PDFBoolean    imgMask = (PDFBoolean)imageObj.get("/ImageMask",true);
		boolean    isImageMask = false;
		if( imgMask != null && imgMask.getValue() ) isImageMask = true;
	
		// Stays 2 when no colour space is mapped; such images are drawn as the gray square.
		int                 numComp = 2;  // If not DCTDecoder
		if( cs != null ) numComp = cs.getNumComponents();
		Image   image = null;
		PDFObject filterObj = imageObj.get("/Filter",true);
		String filter = filterObj != null ? filterObj.toString() : "";
		if( filter.equals("/DCTDecode") )
		{
			// The raw, undecoded stream bytes go to ImageIO, which decodes the JPEG itself; cs
			// plays no part here.
			image = ImageIO.read(new ByteArrayInputStream(imageObj.getData()));
		}
		else
		if( filter.equals("/CCITTFaxDecode") || cs == null )
		{
			image = null;
		}
		else                           
		{
			byte[]  imageData = imageObj.getDecodedData();
			// Components of bitsPerComp bits each, every row starting on a new byte, scaled to 0..1
			// (the largest value gives 1.0); 300 bytes of 8-bit RGB in rows of 10 pixels give 100
			// pixels, and trailing bytes short of a full row are dropped.
			int w = (int)width;
			int h = (int)height;
			long  rowBits = ((long)w * numComp * bitsPerComp + 7) / 8 * 8;
			int[]  pixels =new int[w > 0 ? (int)(imageData.length * 8L / rowBits) * w : 0];
			for( int i = 0; i < pixels.length; i++ )
			{
				float[] components = new float[numComp];
				for( int j = 0; j < numComp; j++ )
				{
					// For w = 10 with three 8-bit components (rowBits 240), pixel 12's second
					// component starts at bit 240 + (2 * 3 + 1) * 8 = 296, which is byte 37.
					long bit = (i / w) * rowBits + ((long)(i % w) * numComp + j) * bitsPerComp;
					int value = 0;
					for( int b = 0; b < bitsPerComp; b++, bit++ )
						value = (value << 1) | ((imageData[(int)(bit / 8)] >> (7 - (int)(bit % 8))) & 1);
					components[j] = (float)value/((1 << bitsPerComp) - 1);
				}
				// getRGB converts the components from cs to an sRGB ARGB int with full alpha.
				pixels[i] = new Color(cs,components,1).getRGB();
			}
			// Short data leaves fewer than w * h pixels; then no image is made and the gray square
			// is drawn.
			if( w > 0 && h > 0 && (long)w * (long)h <= pixels.length )
				image = ImageDecoder.createImage(pixels,w,h);
		}
		if( image != null ) 
			mG2D.drawImage(image,0,1,1,-1,null);
		else
		{
			mG2D.setColor(Color.LIGHT_GRAY);
			mG2D.fill(new Rectangle2D.Double(0,0,1,1));
		}
	}
}
