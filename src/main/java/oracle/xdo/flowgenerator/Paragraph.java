/*
 * Holds one paragraph as an ordered list of chunks plus its layout values, and the generator reads
 * them back through the getters when it renders. Every setter only stores its value, so nothing is
 * checked or converted here.
 */
package oracle.xdo.flowgenerator;

import java.util.Vector;

import oracle.xdo.flowgenerator.chunks.Chunk;

/**
 * A paragraph: a run of chunks (text, links, images, page numbers...) with its indents,
 * spacing, alignment and heading level.
 */
public class Paragraph
{
  /**
   * Alignment codes stored by setAlignment. A new paragraph starts aligned to the start edge.
   */
  public static final int ALIGN_START   = 0;
  public static final int ALIGN_END     = 1;
  public static final int ALIGN_CENTER  = 2;
  public static final int ALIGN_JUSTIFY = 3;

  /**
   * Chunks stay in the order addChunk received them.
   */
  private Vector mContents = new Vector();
  private int    mHeaderLevel = 0;
  private int    mAlignment = ALIGN_START;
  private float  mFirstLineIndent = 0f;
  private float  mStartMargin = 0f;
  private float  mEndMargin = 0f;
  private float  mSpaceBefore = 0f;
  private float  mSpaceAfter = 0f;

  public Paragraph()
  {
  }

  public void addChunk(Chunk c)
  {
    mContents.addElement(c);
  }

  /**
   * @return the chunks in order
   */
  public Vector getContents()
  {
    // Returns the list itself, not a copy, so chunks added through it belong to this paragraph as
    // well.
    return mContents;
  }

  /**
   * @param level 1..6 for a heading, 0 for body text
   */
  public void setHeaderLevel(int level)
  {
    // The level is stored without a range check.
    mHeaderLevel = level;
  }

  public int getHeaderLevel()
  {
    return mHeaderLevel;
  }

  public void setAlignment(int align)
  {
    mAlignment = align;
  }

  public int getAlignment()
  {
    return mAlignment;
  }

  public void setFirstLineIndent(float v)
  {
    mFirstLineIndent = v;
  }

  public float getFirstLineIndent()
  {
    return mFirstLineIndent;
  }

  public void setStartMargin(float v)
  {
    mStartMargin = v;
  }

  public float getStartMargin()
  {
    return mStartMargin;
  }

  public void setEndMargin(float v)
  {
    mEndMargin = v;
  }

  public float getEndMargin()
  {
    return mEndMargin;
  }

  public void setSpaceBefore(float v)
  {
    mSpaceBefore = v;
  }

  public float getSpaceBefore()
  {
    return mSpaceBefore;
  }

  public void setSpaceAfter(float v)
  {
    mSpaceAfter = v;
  }

  public float getSpaceAfter()
  {
    return mSpaceAfter;
  }
}
