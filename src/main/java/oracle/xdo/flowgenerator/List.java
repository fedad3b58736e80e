/*
 * Describes one list block: an ordered Vector of ListItem objects plus alignment, space before and
 * after, start and end margins and text direction. Items keep the order in which addListItem was
 * called.
 */
package oracle.xdo.flowgenerator;

import java.util.Vector;

public class List
{
  // RCS ID
  public static final String RCS_ID = "$Header$";
  public static final int ALIGN_START = 0;
  public static final int ALIGN_END = 1;
  public static final int ALIGN_CENTER = 2;
  public static final int ALIGN_RIGHT = 3;
  
  private int      mAlignment = ALIGN_START;
  private float    mSpaceBefore = 0.0f;
  private float    mSpaceAfter  = 0.0f;
  private float    mStartMargin    = 0.0f;
  private float    mEndMargin      = 0.0f;
  private Vector   mListItems   = new Vector();

  public static final int DIRECTION_LTR  = 0;
  public static final int DIRECTION_RTL  = 1;
  /**
   * The direction defaults to DIRECTION_AUTO (2), a value that FlowGenerator's own direction
   * constants do not have.
   */
  public static final int DIRECTION_AUTO = 2;

  private int   mDirection   = DIRECTION_AUTO;
 
  public void addListItem( ListItem li )
  {
    mListItems.addElement(li);
  }

  /**
   * Returns the list's own Vector, so changes made by the caller change this list.
   */
  public Vector getListItems()
  {
    return mListItems;
  }

  /*
   * Accessor methods
   */
  public void setAlignment(int align){
    mAlignment = align;
  }
  
  public int getAlignment(){
    return mAlignment;
  }

  public void setSpaceBefore(float space){
    mSpaceBefore = space;
  }

  public float getSpaceBefore(){
    return mSpaceBefore;
  }

  public void setSpaceAfter(float space){
    mSpaceAfter = space;
  }

  public float getSpaceAfter(){
    return mSpaceAfter;
  }

  public void setEndMargin(float margin){
    mEndMargin = margin;
  }

  public float getEndMargin()
  {
    return mEndMargin;
  }

  public void setStartMargin(float margin)
  {
    mStartMargin = margin;
  }

  public float getStartMargin()
  {
    return mStartMargin;
  }

  public void setDirection(int direction)
  {
    mDirection = direction;
  }

  public int getDirection()
  {
    return mDirection;
  }
}
