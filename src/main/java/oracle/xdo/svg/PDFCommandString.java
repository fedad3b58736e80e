package oracle.xdo.svg;

import oracle.xdo.generator.pdf.PDFGenerator;

/**
 * An SVG drawing object that draws itself into a PDF page: its kind and its opacities.
 */
public abstract class PDFCommandString
{
  protected int mType;
  private float mStartOpacity = 1.0f;
  private float mEndOpacity = 1.0f;
  private float mFillOpacity = 1.0f;
  private float mStrokeOpacity = 1.0f;

  /**
   * @param type the kind of object (2 text, 5 gradient)
   */
  protected PDFCommandString(int type)
  {
    mType = type;
  }

  public int getType()
  {
    return mType;
  }

  public float getStartOpacity()
  {
    return mStartOpacity;
  }

  public void setStartOpacity(float o)
  {
    mStartOpacity = o;
  }

  public float getEndOpacity()
  {
    return mEndOpacity;
  }

  public void setEndOpacity(float o)
  {
    mEndOpacity = o;
  }

  public float getFillOpacity()
  {
    return mFillOpacity;
  }

  public void setFillOpacity(float o)
  {
    mFillOpacity = o;
  }

  public float getStrokeOpacity()
  {
    return mStrokeOpacity;
  }

  public void setStrokeOpacity(float o)
  {
    mStrokeOpacity = o;
  }

  /**
   * Draws the object into the generator's current page.
   */
  public abstract void draw(PDFGenerator gen);
}
