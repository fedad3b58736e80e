/*
 * One list entry: an optional label paragraph, any number of body paragraphs in the order added, a
 * nesting level, a style number, a left indent and a label offset.
 */
package oracle.xdo.flowgenerator;

import java.util.Vector;

public class ListItem
{
  // RCS ID
  public static final String RCS_ID = "$Header$";
  /* 
   * Attributes
   */
  private Paragraph mListLabel  = null;
  private Vector    mListBodies = new Vector();
  private int       mListLevel  = 0;
  /**
   * Stays -1 until addListStyle is called.
   */
  private int       mListStyle = -1;
  private float mLeftIndent = 0.0f;
  private float mLabelOffset = 0.0f;

  public ListItem()
  {
  } 
 
  /**
   * Replaces any earlier label; only one label is kept.
   */
  public void addListLabel( Paragraph para )
  {
    mListLabel = para;
  }

  public Paragraph getListLabel()
  {
    return mListLabel;
  }

  /**
   * Bodies are appended, so several calls give several paragraphs in call order.
   */
  public void addListBody( Paragraph para )
  {
    mListBodies.addElement( para );
  }

  public Vector getListBody()
  {
    return mListBodies;
  }

  public int getListLevel()
  {
    return mListLevel;
  }

  /**
   * Sets the level rather than adding to it; the same holds for addListStyle.
   */
  public void addListLevel( int level )
  {
    mListLevel = level;
  }

  public int getListStyle()
  {
    return mListStyle;
  }

  public void addListStyle( int listStyle )
  {
    mListStyle = listStyle;
  }

  public void setLeftIndent( float leftIndent )
  {
    mLeftIndent = leftIndent;
  }

  public float getLeftIndent( )
  {
    return mLeftIndent;
  }
 
  public void setLabelOffset( float labelOffset )
  {
    mLabelOffset = labelOffset ;
  }

  public float getLabelOffset( )
  {
    return mLabelOffset;
  }

}
