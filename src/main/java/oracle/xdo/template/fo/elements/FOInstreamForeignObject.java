/*
 * Turns the text content of an embedded foreign object into a stored payload and lays it out as a
 * single inline area. init picks the payload kind from the content type. end runs after the
 * children exist: it joins their character data and stores it under FO_FOREIGN_OBJECT, as decoded
 * Base64 bytes or as markup text. doLayout builds an InstreamForeignObjectArea. When that area
 * overflows the available rectangle, doLayout reports the overflow once and keeps it in
 * mLastStatus so the next call can place the area.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InstreamForeignObjectArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Instream-foreign-object element class
 *
 * Change rendering rectangle size when case of there is no enough room
 */
public class FOInstreamForeignObject extends FOInline 
{
 /**
  * Payload kinds chosen by setHasImage; with TYPE_NONE, end stores no foreign object.
  */
 private final static byte TYPE_NONE   = 0;
 private final static byte TYPE_BITMAP = 1;
 private final static byte TYPE_SVG    = 2;
 private final static byte TYPE_DVT    = 4;

 private byte mImageType;
 /**
  * Overflow status from the previous doLayout call: 0 for none, 2 for width, 1 for height.
  */
 private transient byte mLastStatus;

/**
 * Constructor
 */
 public FOInstreamForeignObject() { super(); }

 public void init(FOObject parentObj, SimpleProperties prop)
 {
  super.init(parentObj, prop);
  setHasImage(prop.getProperty(AttrKey.FO_CONTENT_TYPE));
  mProperties.put(AttrKey.FO_WHITESPACE_TREATMENT, "ignore");
 }

 public void end()
 {
  if( mImageType != TYPE_NONE ) {

   StringBuffer embedString = new StringBuffer();
// scan children first.
   int size = mChildren.size();
   for(int i=0; i<size; i++) {
    // Every child is cast to FOPCData, so a non-text child throws ClassCastException; text split
    // over several chunks is rejoined before decoding.
    FOPCData pc = (FOPCData) mChildren.elementAt(i);
    embedString.append( pc.mCDATA );
   }

   if( mImageType == TYPE_BITMAP ) {
    byte[] object = Base64Util.decode(embedString.toString());
    // A null decode result leaves no payload property stored.
    if( object != null ) {
     mProperties.put(AttrKey.FO_FOREIGN_OBJECT, object);
    }
   }
// this is svgString
   else if( mImageType == TYPE_SVG ) {
    String xmlspace = mProperties.getProperty(AttrKey.FO_XML_SPACE);
    String s        = embedString.toString();
    // Only the first "<svg " (with its trailing space) gets the xml:space attribute inserted;
    // other xml:space values leave the markup unchanged.
    if( "preserve".equals(xmlspace) || "default".equals(xmlspace) ) {
         s   = s.replaceFirst("<svg ",
       "<svg " + AttrKey.FO_XML_SPACE + "=\"" + xmlspace + "\" ");
    }
    mProperties.put(AttrKey.FO_FOREIGN_OBJECT, s);
   }
// this is DVT xml string
   else if ( mImageType == TYPE_DVT ) 
   {
    mProperties.put(AttrKey.FO_FOREIGN_OBJECT, embedString.toString());
   }
  }
 }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
   if(isFinishedRendering())
    return createResultStatus((byte) 0, (AreaObject) null);

   // Update AttrKey.INTERNAL_LAYOUT_COUNT for the layout count
   mProperties.put(AttrKey.INTERNAL_LAYOUT_COUNT, String.valueOf(mLayoutCount));

   InstreamForeignObjectArea curArea = new InstreamForeignObjectArea(aTree, aInfo, mProperties);
  
   updatePredefinedLength(curArea, aInfo);

// beginning of image check.
// It judges rectangle size by this
  if( mLastStatus == 0 )
   {
     byte stat  = 0;

      // Width overflow sets 2 and bumps the layout count; a height overflow then overwrites it
      // with 1, so an area too wide and too tall reports 1.
      if( curArea.mCombinedRect.getAreaWidth()  > aInfo.mRectangle.width )
       {
        stat   = 2;
        mLayoutCount++;
       }
	  if( curArea.mCombinedRect.getAreaHeight()  > aInfo.mRectangle.height )
       {
        stat   = 1;
       }

     if( stat != 0 )   {

     // With no qualifying ancestor break, overflow is returned with no area so the caller retries
     // elsewhere. Otherwise the area is rebuilt with the updated count and placed here.
     if( !parentsHasBreakBeforePage(2)) {
	  mLastStatus = stat;
      return createResultStatus(stat, (AreaObject) null);
     }
	 else
      {
       // update width/height through the layout count
       if(stat == 1)
        mLayoutCount++;
       mProperties.put(AttrKey.INTERNAL_LAYOUT_COUNT, String.valueOf(mLayoutCount));

       curArea = new InstreamForeignObjectArea(aTree, aInfo, mProperties);
      }
     }
   }
  else
   {
   // On a retry after a width overflow, a still-too-tall area reports height overflow. Any other
   // retry clears the status and places the area whatever its size.
   if( mLastStatus == 2 && curArea.mCombinedRect.getAreaHeight()  > aInfo.mRectangle.height )
    {
     byte stat = 1;
     mLastStatus = stat;
     return createResultStatus(stat, (AreaObject) null);
    }
	mLastStatus = 0;
   }

//  **** rendering status check ends here  ****

  setRenderingStatus((byte) 1);
  curArea.updateRectangle(mStackDir);
  return createResultStatus((byte) 0, curArea);
 }

/**
 * Set the property of mImageType depending on the contentType of caller
 */
  private void setHasImage(String contentType)
  {
    mImageType = TYPE_NONE;
	if ( contentType == null ) 	return; 
    // "flash" matches case-sensitively anywhere in the string, unlike the exact, case-insensitive
    // MIME names.
    if( contentType.equalsIgnoreCase("image/jpeg") 
    || contentType.equalsIgnoreCase("image/jpg")  
    || contentType.equalsIgnoreCase("image/gif") 
    || contentType.equalsIgnoreCase("image/png") 
    || contentType.equalsIgnoreCase("image/bmp") 
    || contentType.equalsIgnoreCase("image/dib") 
    || contentType.equalsIgnoreCase("image/x-portable-anymap") 
    || contentType.indexOf("flash") >= 0 ) 
    // compare to flash because original flash types can't be defined exactly
    {
      mImageType = TYPE_BITMAP;
    }
    else if( contentType.equalsIgnoreCase("image/svg+xml") )
    {
  	  mImageType = TYPE_SVG;
	}
    else if( contentType.equalsIgnoreCase("image/dvt+xml" ))
    {
      mImageType = TYPE_DVT;
    }
  }

 }
