/*
 * Maps a PDF colour space, given as a name or an array, to a Java2D ColorSpace, keeping results in
 * a static cache keyed by object number that clearCache empties. The device spaces and a few array
 * forms map to gray, sRGB or CMYKColorSpace. Every other family yields null, which ImageHandler
 * treats as no usable space.
 */
package oracle.xdo.pdf2x.pdf2image.operators;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf2image.colorspace.CMYKColorSpace;

public class ColorSpaceHandler
{
	/**
	 * Keyed by PDF object number; filled only for positive numbers and non-null results. An object
	 * number names an object of one document only, so each new page empties it (clearCache).
	 */
	private static Hashtable mColorSpaces  = new Hashtable();
  
  /**
   * Only static members, so it is never instantiated.
   */
  private ColorSpaceHandler(){}

  /**
   * Package-private, so only classes in this package can reset the cache.
   */
  static void clearCache()
  {
    mColorSpaces.clear();
  }

  /**
   * Map PDFColorspace to Java2D ColorSpace.
   */
  public static ColorSpace convertColorSpace( PDFObject obj ) throws IOException
  {
    int objNo = 0;
    ColorSpace        cs = null;

    // The key is read before a reference is resolved, so a reference is looked up under the number
    // that obj itself reports.
    objNo = obj.getObjectNo();
    cs = (ColorSpace)mColorSpaces.get( new Integer(objNo) );
    if( cs != null )
    {
      return cs;
    }

    // Resolves an indirect reference once, and the resolved object is what the name and array
    // tests see.
    if( obj.isObjRef() ) obj = ((PDFRef)obj).getObject();
    
    if( obj.isName() )
    {
      // Names cover the device spaces only; /Pattern and unknown names give null, and unknown
      // names are logged.
      String        csName = ((PDFName)obj).toString();
      if( csName.equals("/DeviceGray") )
      {
        cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
      }
      else
      if( csName.equals("/DeviceRGB") )
      {
        cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
      }
      else
      if( csName.equals("/DeviceCMYK") )
      {
      	cs = new CMYKColorSpace();
      }
      else
      if( csName.equals("/Pattern") )
      {
      	cs = null;
      }
      else
      {
      	Logger.log("Unknown colorspace: "+csName,5);
      }
    }
    else
    if( obj.isArray() )
    {
      PDFArray      csArray = (PDFArray)obj;
      // Element 0 names the family, and later elements hold its parameters.
      String        csName = csArray.elemetAt(0,true).toString();
      if( csName.equals("/DeviceGray") )
      {
       cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
      }
      else
      if( csName.equals("/DeviceRGB") )
      {
        cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
      }
      else
      if( csName.equals("/DeviceCMYK") )
      {
        cs = new CMYKColorSpace();
      }
      else
      if( csName.equals("/CalRGB") )
      {
      	PDFDictionary csDict = (PDFDictionary)csArray.elemetAt(1,true);
      	PDFArray      whitePoint = (PDFArray)csDict.get("/WhitePoint",true);
      	PDFArray      blackPoint = (PDFArray)csDict.get("/BlackPoint",true);
      	PDFArray      gamma = (PDFArray)csDict.get("/Gamma",true);
      	PDFArray      matrix = (PDFArray)csDict.get("/Matrix",true);
      
      	cs = null;
      }
      else
      if( csName.equals("/CalGray") )
      {
      	PDFDictionary csDict = (PDFDictionary)csArray.elemetAt(1,true);
      	PDFArray      whitePoint = (PDFArray)csDict.get("/WhitePoint",true);
      	PDFArray      blackPoint = (PDFArray)csDict.get("/BlackPoint",true);
      	PDFNumber     gamma = (PDFNumber)csDict.get("/Gamma",true);
      
      	cs = null;
      }
      else
      if( csName.equals("/Lab") )
      {
      	PDFDictionary csDict = (PDFDictionary)csArray.elemetAt(1,true);
      	PDFArray      whitePoint = (PDFArray)csDict.get("/WhitePoint",true);
      	PDFArray      blackPoint = (PDFArray)csDict.get("/BlackPoint",true);
      	PDFArray      range = (PDFArray)csDict.get("/Range",true);
      
      	cs = null;
      }
      else
      if( csName.equals("/ICCBased") ) // TODO: get n and profile
      {
      	// Maps through the /Alternate entry by a recursive call, so [/ICCBased stream] whose
      	// dictionary holds /Alternate /DeviceRGB becomes sRGB. Without /Alternate the result is
      	// null.
      	PDFObject alternate = csArray.elemetAt(1,true).get("/Alternate",true);
      	cs = ( alternate != null ) ? convertColorSpace(alternate) : null;
      }
      else
      if( csName.equals("/Separation") )
      {
      	cs = null;
      }
      else
      if( csName.equals("/DeviceN") )
      {
        PDFArray     components;
        components = (PDFArray)csArray.elemetAt(1,true);
        // Chosen by the count of colourant names: one gives gray and three give sRGB, while four
        // or any other count give null.
        if( components.size() == 1 )
        {
          cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        }
        else
        if( components.size() == 3 )
        {
          cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
        else
        if( components.size() == 4 )
        {
          cs = null;
        }
        else
        {
        	Logger.log("DeviceN colorspace not converted",5);
        	cs = null;
        }
      }
      else
      if( csName.equals("/Indexed") )
      {
      	PDFObject lookup = csArray.elemetAt(3,true);
      	if( lookup instanceof PDFStream )
        {
      	  byte[] data = ((PDFStream)lookup).getDecodedData();
          for( int i = 0; i < data.length; i++ )
          {
            if( (i + 1) % 32 == 0 )
            {
            }
          }
        }
      	cs = null;
      }
      else
      if( csName.equals("/Pattern") )
      {
        if( csArray.size() > 1 )
        {
        }
        cs = null;
      }
      else
      {
        Logger.log("Colorspace not supported: "+csName,5);
      }
    }
    else
    {
      Logger.log("Unknown colorspace: "+obj.toString(),5);
    }
    
    // Null results are never stored, so an unmapped space is worked out again on every call.
    if( objNo > 0 && cs != null )
    {
      mColorSpaces.put( new Integer(objNo), cs );
    }

    return cs;
  }
}
