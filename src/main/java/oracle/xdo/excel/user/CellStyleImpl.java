/*
 * Copies a POI cell style's values into plain fields, lets callers change them through setters
 * that raise a modified flag, and writes them back into a POI style with applyTo. The constructor
 * reads the style once; after that, the fields and the POI style are independent. isModified tells
 * whether anything changed. key puts all values into one string, and because it includes the
 * source index, equal values taken from different styles give different keys. Colours pass between
 * POI palette indexes and the 0xRRGGBB values held here through the book's toRGB and toIndex.
 */
package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * The values of a cell format, taken from a POI cell style. Changing a value does not change the
 * book: Cell.setStyle turns the values into a cell format of the cell's book (the same format when
 * nothing changed). Colours are 0xRRGGBB, -1 for automatic.
 */
class CellStyleImpl implements CellStyle
{
  /**
   * Index of the POI style the values were read from; it is part of key, and no setter changes it.
   */
  private int mIndex;
  /**
   * Every setter here sets this flag; changes made on the font object itself are tracked in the
   * font's own flag, which isModified also reads.
   */
  private boolean mModified = false;

  private boolean mLocked, mHidden, mWrap, mShrink;
  private NumberFormat mFormat;
  private FontImpl mFont;
  private int mHAlign, mVAlign, mRotation, mIndent, mDir;
  private int mLeft, mLeftColor, mRight, mRightColor, mTop, mTopColor, mBottom, mBottomColor;
  /**
   * The diagonal fields and mDir are never read from the POI style, so they start at false and 0
   * and change only through their setters.
   */
  private boolean mDiagDown, mDiagUp;
  private int mDiagStyle, mDiagColor;
  private int mFill, mFgColor, mBgColor;

  CellStyleImpl(Workbook book, HSSFCellStyle s)
  {
    mIndex = s.getIndex();
    mLocked = s.getLocked();
    mHidden = s.getHidden();
    mWrap = s.getWrapText();
    mShrink = s.getShrinkToFit();
    // The format string is held in a new object, so later edits to it do not touch the book's
    // format table.
    mFormat = new NumberFormatImpl(s.getDataFormatString());
    // The style stores only a font index, so the font is fetched through the POI workbook.
    mFont = new FontImpl(book, s.getFont(book.getPOIWorkbook()));
    // POI's enum ordinal serves as the alignment number, and ordinals above the interface's last
    // constant are clamped to it; applyTo maps the number back through values(), so both
    // directions rely on the same ordinal order.
    mHAlign = Math.min(s.getAlignment().ordinal(), H_ALIGN_CENTER_ACCROSS_SELECTION);
    mVAlign = Math.min(s.getVerticalAlignment().ordinal(), V_ALIGN_JUSTIFY);
    mRotation = s.getRotation();
    mIndent = s.getIndention();
    // Border styles and the fill pattern are kept as POI's numeric codes, which applyTo turns back
    // into enums with valueOf and forInt.
    mLeft = s.getBorderLeft().getCode();
    mLeftColor = book.toRGB(s.getLeftBorderColor());
    mRight = s.getBorderRight().getCode();
    mRightColor = book.toRGB(s.getRightBorderColor());
    mTop = s.getBorderTop().getCode();
    mTopColor = book.toRGB(s.getTopBorderColor());
    mBottom = s.getBorderBottom().getCode();
    mBottomColor = book.toRGB(s.getBottomBorderColor());
    mFill = s.getFillPattern().getCode();
    mFgColor = book.toRGB(s.getFillForegroundColor());
    mBgColor = book.toRGB(s.getFillBackgroundColor());
  }

  int getIndex()
  {
    return mIndex;
  }

  boolean isModified()
  {
    // True after any setter call here or on the font now held; setFont replaces the font, so a
    // font's flag counts only while it is the one held.
    return mModified || mFont.mModified;
  }

  String key()
  {
    // The leading index makes the expression a String, so the booleans after it are appended as
    // text (for example "truefalsefalsefalse") rather than added, and '|' and ',' keep the groups
    // apart.
    return mIndex + "|" + mLocked + mHidden + mWrap + mShrink + "|" + mFormat.getFormatString()
           + "|" + mFont.key() + "|" + mHAlign + "," + mVAlign + "," + mRotation + "," + mIndent
           + "," + mDir + "|" + mLeft + "," + mLeftColor + "," + mRight + "," + mRightColor + ","
           + mTop + "," + mTopColor + "," + mBottom + "," + mBottomColor + "|" + mDiagDown + mDiagUp
           + mDiagStyle + "," + mDiagColor + "|" + mFill + "," + mFgColor + "," + mBgColor;
  }

  /**
   * Writes the values into a POI cell style of the book. The text direction and the diagonal
   * lines have no setter in POI's cell style, so they keep the values of the style copied.
   */
  void applyTo(Workbook book, HSSFCellStyle s)
  {
    s.setLocked(mLocked);
    s.setHidden(mHidden);
    s.setWrapText(mWrap);
    s.setShrinkToFit(mShrink);
    // A null format string leaves the copied style's data format as it was; otherwise getFormat
    // returns the index of that string, adding the string to the book when it is absent.
    if (mFormat.getFormatString() != null)
      s.setDataFormat(book.getPOIWorkbook().createDataFormat().getFormat(mFormat.getFormatString()));
    // toPOIFont reuses a matching font of the book or creates one.
    s.setFont(mFont.toPOIFont(book));
    // mHAlign and mVAlign must be valid ordinals of POI's enums, or indexing values() throws
    // ArrayIndexOutOfBoundsException.
    s.setAlignment(HorizontalAlignment.values()[mHAlign]);
    s.setVerticalAlignment(VerticalAlignment.values()[mVAlign]);
    // Rotation and indent are cast to short, so values outside the short range wrap.
    s.setRotation((short) mRotation);
    s.setIndention((short) mIndent);
    // Border and fill numbers must be valid POI codes for valueOf and forInt to map them; colours
    // go back to palette indexes through toIndex, and the background fill passes a different
    // second argument from the others.
    s.setBorderLeft(BorderStyle.valueOf((short) mLeft));
    s.setLeftBorderColor(book.toIndex(mLeftColor, (short) 64));
    s.setBorderRight(BorderStyle.valueOf((short) mRight));
    s.setRightBorderColor(book.toIndex(mRightColor, (short) 64));
    s.setBorderTop(BorderStyle.valueOf((short) mTop));
    s.setTopBorderColor(book.toIndex(mTopColor, (short) 64));
    s.setBorderBottom(BorderStyle.valueOf((short) mBottom));
    s.setBottomBorderColor(book.toIndex(mBottomColor, (short) 64));
    s.setFillPattern(FillPatternType.forInt(mFill));
    s.setFillForegroundColor(book.toIndex(mFgColor, (short) 64));
    s.setFillBackgroundColor(book.toIndex(mBgColor, (short) 65));
  }

  public boolean getLocked() { return mLocked; }
  /**
   * Each setter stores its value without a range check and marks the values modified; the values
   * are only checked when applyTo maps them to POI.
   */
  public void setLocked(boolean locked) { mLocked = locked; mModified = true; }
  public boolean getHidden() { return mHidden; }
  public void setHidden(boolean hidden) { mHidden = hidden; mModified = true; }
  public NumberFormat getNumberFormat() { return mFormat; }
  public void setNumberFormat(NumberFormat format) { mFormat = format; mModified = true; }
  public Font getFont() { return mFont; }
  /**
   * The font must be a FontImpl, as the cast shows, because key and applyTo call its key and
   * toPOIFont.
   */
  public void setFont(Font font) { mFont = (FontImpl) font; mModified = true; }
  public int getHorizontalAlignment() { return mHAlign; }
  public void setHorizontalAlignment(int align) { mHAlign = align; mModified = true; }
  public boolean getWrapText() { return mWrap; }
  public void setWrapText(boolean wrap) { mWrap = wrap; mModified = true; }
  public int getVerticalAlignment() { return mVAlign; }
  public void setVerticalAlignment(int align) { mVAlign = align; mModified = true; }
  public int getRotation() { return mRotation; }
  public void setRotation(int degrees) { mRotation = degrees; mModified = true; }
  public int getIndentLevel() { return mIndent; }
  public void setIndentLevel(int indentLevel) { mIndent = indentLevel; mModified = true; }
  public boolean getShrinkToFit() { return mShrink; }
  public void setShrinkToFit(boolean shrink) { mShrink = shrink; mModified = true; }
  public int getTextDirection() { return mDir; }
  public void setTextDirection(int dir) { mDir = dir; mModified = true; }
  public int getLeftBorderStyle() { return mLeft; }
  public void setLeftBorderStyle(int style) { mLeft = style; mModified = true; }
  public int getLeftBorderColor() { return mLeftColor; }
  public void setLeftBorderColor(int color) { mLeftColor = color; mModified = true; }
  public int getRightBorderStyle() { return mRight; }
  public void setRightBorderStyle(int style) { mRight = style; mModified = true; }
  public int getRightBorderColor() { return mRightColor; }
  public void setRightBorderColor(int color) { mRightColor = color; mModified = true; }
  public int getTopBorderStyle() { return mTop; }
  public void setTopBorderStyle(int style) { mTop = style; mModified = true; }
  public int getTopBorderColor() { return mTopColor; }
  public void setTopBorderColor(int color) { mTopColor = color; mModified = true; }
  public int getBottomBorderStyle() { return mBottom; }
  public void setBottomBorderStyle(int style) { mBottom = style; mModified = true; }
  public int getBottomBorderColor() { return mBottomColor; }
  public void setBottomBorderColor(int color) { mBottomColor = color; mModified = true; }
  public boolean getDiagonalDownLine() { return mDiagDown; }
  public void setDiagonalDownLine(boolean down) { mDiagDown = down; mModified = true; }
  public boolean getDiagonalUpLine() { return mDiagUp; }
  public void setDiagonalUpLine(boolean up) { mDiagUp = up; mModified = true; }
  public int getDiagonalLineStyle() { return mDiagStyle; }
  public void setDiagonalLineStyle(int style) { mDiagStyle = style; mModified = true; }
  public int getDiagonalLineColor() { return mDiagColor; }
  public void setDiagonalLineColor(int color) { mDiagColor = color; mModified = true; }
  public int getFillPattern() { return mFill; }
  public void setFillPattern(int fill) { mFill = fill; mModified = true; }
  public int getForegroundFillColor() { return mFgColor; }
  public void setForegroundFillColor(int color) { mFgColor = color; mModified = true; }
  public int getBackgroundFillColor() { return mBgColor; }
  public void setBackgroundFillColor(int color) { mBgColor = color; mModified = true; }
}
