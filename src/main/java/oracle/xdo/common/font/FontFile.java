package oracle.xdo.common.font;

/**
 * The face behind a {@link Font}: a standard Type 1 font or a TrueType font file. Widths and
 * vertical metrics are in 1/1000 of the font size, ascent and descent both positive.
 */
public abstract class FontFile
{
  public static final int TYPE_TYPE1    = 0;
  public static final int TYPE_TRUETYPE = 1;

  /**
   * @return TYPE_TYPE1 or TYPE_TRUETYPE
   */
  public abstract int getFontType();

  /**
   * @return the PostScript name of the face
   */
  public abstract String getFontName();

  /**
   * @return advance width of the character in 1/1000 units, 0 when the face has none
   */
  public abstract float getCharWidth(int codePoint);

  public abstract float getAscent();

  public abstract float getDescent();

  /**
   * @return the underline position, negative below the baseline (PostScript sense)
   */
  public abstract float getUnderlinePosition();
}
