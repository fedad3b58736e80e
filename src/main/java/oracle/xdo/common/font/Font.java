package oracle.xdo.common.font;

/**
 * A face at a size.
 */
public class Font
{
  private final FontFile mBaseFont;
  private final float mSize;

  public Font(FontFile baseFont, float size)
  {
    mBaseFont = baseFont;
    mSize = size;
  }

  public FontFile getBaseFont()
  {
    return mBaseFont;
  }

  public float getSize()
  {
    return mSize;
  }

  /**
   * Measures a text in this font.
   * @param text the text
   * @return its width, the ascent, descent and underline offset of the font at its size
   */
  public FontMetrics getMetrics(String text)
  {
    FontMetrics m = new FontMetrics();
    float scale = mSize / 1000f;
    float w = 0;
    for (int i = 0; text != null && i < text.length(); )
    {
      int cp = text.codePointAt(i);
      w += mBaseFont.getCharWidth(cp);
      i += Character.charCount(cp);
    }
    m.mWidth = w * scale;
    m.mAscent = mBaseFont.getAscent() * scale;
    m.mDescent = mBaseFont.getDescent() * scale;
    m.mUnderlineOffset = -mBaseFont.getUnderlinePosition() * scale;
    return m;
  }
}
