/*
 * Copies a POI font's values into fields that setters change, and turns them back into a font of a
 * book with toPOIFont. CellStyleImpl holds one of these, reads its mModified in isModified and
 * appends its key to its own key. Outline and shadow are not read from POI and start false, and
 * the family starts as FAMILY_NONE.
 */
package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFFont;

/**
 * The values of a font, taken from a POI font. Colours are 0xRRGGBB, -1 for automatic; the size
 * is in points.
 */
class FontImpl implements Font
{
  double mSize;
  int mColor;
  String mName;
  int mCharset;
  int mFamily;
  boolean mBold;
  boolean mItalic;
  boolean mStrike;
  boolean mOutline;
  boolean mShadow;
  int mUnderline;
  /**
   * Package access, so CellStyleImpl can read this flag directly.
   */
  boolean mModified = false;

  FontImpl(Workbook book, HSSFFont f)
  {
    // POI gives the height in twentieths of a point, so 220 becomes 11.0.
    mSize = f.getFontHeight() / 20.0;
    mColor = book.toRGB(f.getColor());
    mName = f.getFontName();
    mCharset = f.getCharSet();
    mFamily = FAMILY_NONE;
    mBold = f.getBold();
    mItalic = f.getItalic();
    mStrike = f.getStrikeout();
    mUnderline = f.getUnderline();
  }

  String key()
  {
    // mSize comes first, so everything after it concatenates as text; the five booleans run
    // together with no separator.
    return mSize + "/" + mColor + "/" + mName + "/" + mCharset + "/" + mBold + mItalic + mStrike
           + mOutline + mShadow + "/" + mUnderline;
  }

  /**
   * A font of the book with these values, made when there is none.
   */
  HSSFFont toPOIFont(Workbook book)
  {
    org.apache.poi.hssf.usermodel.HSSFWorkbook wb = book.getPOIWorkbook();
    short color = book.toIndex(mColor, HSSFFont.COLOR_NORMAL);
    // Points go back to twentieths, rounded: 10.5 gives 210, and 10.53 gives 211 because 210.6
    // rounds up.
    short height = (short) Math.round(mSize * 20);
    // findFont matches bold, colour, height, name, italic, strike, no super- or subscript, and
    // underline; charset, outline and shadow are not among them, so a font that is found keeps its
    // own charset.
    HSSFFont f = wb.findFont(mBold, color, height, mName, mItalic, mStrike, HSSFFont.SS_NONE,
                             (byte) mUnderline);
    if (f == null)
    {
      f = wb.createFont();
      f.setBold(mBold);
      f.setColor(color);
      f.setFontHeight(height);
      f.setFontName(mName);
      f.setItalic(mItalic);
      f.setStrikeout(mStrike);
      f.setUnderline((byte) mUnderline);
      // Only a newly created font gets mCharset; outline and shadow are not written to POI here.
      f.setCharSet(mCharset);
    }
    return f;
  }

  public double getSize() { return mSize; }
  public void setSize(double size) { mSize = size; mModified = true; }
  public int getColor() { return mColor; }
  public void setColor(int color) { mColor = color; mModified = true; }
  public String getFontName() { return mName; }
  public int getCharset() { return mCharset; }
  public int getFamily() { return mFamily; }

  /**
   * The family is stored only in this object; toPOIFont passes the name and charset to POI but not
   * the family.
   */
  public void setFontNameAndFamily(String fontName, int family, int charset)
  {
    mName = fontName;
    mFamily = family;
    mCharset = charset;
    mModified = true;
  }

  public boolean isBold() { return mBold; }
  public void setBold(boolean bold) { mBold = bold; mModified = true; }
  public boolean isItalic() { return mItalic; }
  public void setItalic(boolean italic) { mItalic = italic; mModified = true; }
  public boolean isStrikeThrough() { return mStrike; }
  public void setStrikeThrough(boolean strike) { mStrike = strike; mModified = true; }
  public boolean isOutline() { return mOutline; }
  public void setOutline(boolean outline) { mOutline = outline; mModified = true; }
  public boolean isShadow() { return mShadow; }
  public void setShadow(boolean shadow) { mShadow = shadow; mModified = true; }
  public int getUnderlineStyle() { return mUnderline; }
  public void setUnderlineStyle(int style) { mUnderline = style; mModified = true; }
}
