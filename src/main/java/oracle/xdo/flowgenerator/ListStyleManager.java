/*
 * Collects list formatting for a template. createListLevelStyle packs one level's settings into a
 * Hashtable keyed by the LIST_LEVEL_ constants. Templates map a template ID to a Vector of these
 * level tables, and list IDs map to template IDs. addListImage shares one image entry per URI and
 * records the entry's index in a level table.
 */
package oracle.xdo.flowgenerator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.generator.Image;
import oracle.xdo.generator.pseudo.FlowImage;

/**
 * The container class representing list styles and list images
 * of a template.
 */
public class ListStyleManager
{
  // RCS ID
  public static final String RCS_ID = "$Header$";

  /**
   * Keys of a level style table; the value is a String, a Float, a Font or an Integer index into
   * getListImages, by key.
   */
  public static final Integer  LIST_LEVEL_FORMAT_CODE   = new Integer( 0 );
  public static final Integer  LIST_LEVEL_HEADER_ALIGN  = new Integer( 1 );
  public static final Integer  LIST_LEVEL_START_AT      = new Integer( 2 );
  public static final Integer  LIST_LEVEL_HEADER_TEXT   = new Integer( 3 );
  public static final Integer  LIST_LEVEL_FIRST_LINE_INDENT  = new Integer( 4 );
  public static final Integer  LIST_LEVEL_LEFT_INDENT   = new Integer( 5 );
  public static final Integer  LIST_LEVEL_BEFORE_INDENT = new Integer( 6 );
  public static final Integer  LIST_LEVEL_LIST_TAB      = new Integer( 7 );
  public static final Integer  LIST_LEVEL_SPACE         = new Integer( 8 );
  public static final Integer  LIST_LEVEL_INDENT        = new Integer( 9 );
  public static final Integer  LIST_LEVEL_CHAR_FOLLOW   = new Integer( 10 );
  public static final Integer  LIST_LEVEL_FONT          = new Integer( 11 );
  public static final Integer  LIST_LEVEL_IMAGE         = new Integer( 12 );


  /**
   * A null String or a negative float leaves its key out of the table, so a missing key means the
   * value was not given. firstLineIndent is stored even when negative, and a Font is always
   * stored.
   */
  public static Hashtable createListLevelStyle( String  formatCode,
                                           String  headerAlign,
                                           String  startAt,
                                           String  headerText,
                                           float   firstLineIndent,
                                           float   leftIndent,
                                           float   beforeIndent,
                                           float   listTab,
                                           float   space,
                                           float   indent,
                                           String  charFollow,
                                           String  fontFamily,
                                           int     fontStyle,
                                           float   fontSize,
                                           byte    textDecoration,
                                           int     color)
  {
    Hashtable style = new Hashtable(10);

    // formatCode
    if( formatCode!=null){
      style.put(LIST_LEVEL_FORMAT_CODE,  formatCode);
    }

    // headerAlign
    if( headerAlign!=null){
      style.put(LIST_LEVEL_HEADER_ALIGN, headerAlign);
    }

    // startAt
    if( startAt!=null){
      style.put(LIST_LEVEL_START_AT,     startAt);
    }

    // headerText
    if( headerText!=null){
      style.put(LIST_LEVEL_HEADER_TEXT,  headerText);
    }
    // firstLineIndent
    style.put(LIST_LEVEL_FIRST_LINE_INDENT,  new Float(firstLineIndent));

    // leftIndent
    if(leftIndent>=0){
      style.put(LIST_LEVEL_LEFT_INDENT,      new Float(leftIndent));
    }

    // beforeIndent
    if(beforeIndent>=0){
      style.put(LIST_LEVEL_BEFORE_INDENT,    new Float(beforeIndent));
    }

    // listTab
    if(listTab>=0){
      style.put(LIST_LEVEL_LIST_TAB,         new Float(listTab));
    }

    // space
    if(space>=0){
      style.put(LIST_LEVEL_SPACE,         new Float(space));
    }

    // indent
    if(indent>=0){
      style.put(LIST_LEVEL_INDENT,         new Float(indent));
    }


    // charFollow
    if(charFollow!=null){
      style.put(LIST_LEVEL_CHAR_FOLLOW,  charFollow);
    }

    // font
    // textDecoration
    if( (textDecoration & 0x01) != 0){
      // The decoration bits are turned into Font style flags: for example, fontStyle BOLD (1) with
      // textDecoration 0x05 gives 1 + 4 + 8 = 13.
      fontStyle+= Font.UNDERLINE;
    }
    if( (textDecoration & 0x04) != 0){
      fontStyle+= Font.STRIKE;
    }
    if( (textDecoration & 0x10) != 0){
      fontStyle+= Font.HIDDEN;
    }

    // The font gets no background colour, so it is COLOR_NOT_DEFINED.
    Font   font = new Font(fontFamily, fontStyle, fontSize, color);

    style.put(LIST_LEVEL_FONT, font);
    return style;
  }

  /**
   * mTemplates maps template ID to a Vector of level tables in the order added; mListStyles maps
   * list ID to template ID.
   */
  protected Hashtable mTemplates   = new Hashtable( 1 );
  protected Hashtable mListStyles  = new Hashtable( 1 ); 
  protected Vector    mListImages  = new Vector( 1 );
  protected Hashtable mImageCache  = new Hashtable( 1 ); //Hashtable < imageURI, new Integer( index of mListImages ) >

  public void addTemplate( int templateID )
  {
    // Calling this again for an existing ID replaces its Vector with an empty one, dropping the
    // levels already added.
    mTemplates.put( new Integer(templateID), new Vector(1) );
  }

  public void addListStyle( int listID, int templateID )
  {
    mListStyles.put( new Integer(listID), new Integer( templateID) );
  }

  /**
   * The URI is the cache key. The first call for a URI builds an image chunk with width and height
   * -1 and appends it; later calls reuse the stored index and ignore their altText.
   */
  public void addListImage(Image img, String altText, Hashtable style)
  {
    String uri = img.getURI();
    Integer imageIndex = (Integer)mImageCache.get( uri );
        
    if( imageIndex==null )
    {
      oracle.xdo.flowgenerator.chunks.Image chunkImg=null;

    
      // A "memory@" URI takes the image bytes from the object, which must then be a FlowImage or
      // the cast throws ClassCastException.
      if(uri.startsWith("memory@"))
      {
        FlowImage fi = (FlowImage)img;
        chunkImg = 
          new oracle.xdo.flowgenerator.chunks.Image( fi.getImageBytes(), 
                                                     -1f, 
                                                     -1f,
                                                     altText,
                                                     null,
                                                     null); 
      } else {
        chunkImg = 
          new oracle.xdo.flowgenerator.chunks.Image( uri, 
                                                     -1f, 
                                                     -1f, 
                                                     altText, 
                                                     null,
                                                     null);
      }
    
      // The index is the list size taken before the append: the first new URI gets 0 and the next
      // new URI gets 1.
      imageIndex = new Integer( mListImages.size() );
      mImageCache.put( uri, imageIndex );
      mListImages.addElement(chunkImg); 
    }
    style.put(LIST_LEVEL_IMAGE, imageIndex);
  }
  
  public Vector getListImages(){
    return mListImages;
  }

  public int getTemplateIDForListID( int listID )
  {
    // An unregistered listID makes the lookup return null, and intValue then throws
    // NullPointerException.
    return ((Integer)mListStyles.get(new Integer(listID))).intValue(); 
  }

  public void addListLevelStyleForTemplate( Hashtable listLevelStyle, 
                                            int templateID )
  {
    // addTemplate must come first for this ID; otherwise the lookup returns null and addElement
    // throws NullPointerException.
    Vector listLevelStyles = (Vector)mTemplates.get(new Integer(templateID));
    listLevelStyles.addElement(listLevelStyle);
  }

  public Vector getListLevelStylesForTemplate(int templateID)
  {
    return (Vector)mTemplates.get(new Integer(templateID));
  }

  public Enumeration getTemplateIDs(){
    // Hashtable keys come back in no defined order.
    return mTemplates.keys();
  }

  public Enumeration getListIDs(){
    return mListStyles.keys();
  }
}
