/*
 * Declares the formatting attached to a cell: protection flags, number format, font, alignment,
 * wrapping, rotation, indent, shrink-to-fit, text direction, a style and color for each border and
 * the diagonal, and a fill pattern with two colors. Each property is an independent getter and
 * setter pair whose int values come from the constant groups below.
 */
package oracle.xdo.excel.user;

public interface CellStyle {
	public static final String RCS_ID="$Header$";

	/**
	 * Values for get/setHorizontalAlignment; they overlap the vertical values numerically, so
	 * H_ALIGN_LEFT and V_ALIGN_CENTER are both 1 and a mix-up goes unnoticed at compile time.
	 */
	public static final int H_ALIGN_GENERAL = 0;
	public static final int H_ALIGN_LEFT = 1;
	public static final int H_ALIGN_CENTER = 2;
	public static final int H_ALIGN_RIGHT = 3;
	public static final int H_ALIGN_FILL = 4;
	public static final int H_ALIGN_JUSTIFY = 5;
	public static final int H_ALIGN_CENTER_ACCROSS_SELECTION = 6;

	public static final int V_ALIGN_TOP = 0;
	public static final int V_ALIGN_CENTER = 1;
	public static final int V_ALIGN_BOTTOM = 2;
	public static final int V_ALIGN_JUSTIFY = 3;

	public static final int DIR_CONTEXT = 0;
	public static final int DIR_LEFT_TO_RIGHT = 1;
	public static final int DIR_RIGHT_TO_LEFT = 2;

	/**
	 * Border style codes shared by the left, right, top, bottom and diagonal style setters; 0
	 * means no line.
	 */
	public static final int BORDER_NONE = 0;
	public static final int BORDER_THIN = 1;
	public static final int BORDER_MEDIUM = 2;
	public static final int BORDER_DASHED = 3;
	public static final int BORDER_DOTTED = 4;
	public static final int BORDER_THICK = 5;
	public static final int BORDER_DOUBLE = 6;
	public static final int BORDER_HAIR = 7;
	public static final int BORDER_MEDIUM_DASHED = 8;
	public static final int BORDER_DASH_DOT = 9;
	public static final int BORDER_MEDIUM_DASH_DOT = 10;
	public static final int BORDER_DASH_DOT_DOT = 11;
	public static final int BORDER_MEDIUM_DASH_DOT_DOT = 12;
	public static final int BORDER_SLANTED_DASH_DOT = 13;

	/**
	 * Fill pattern codes for get/setFillPattern; only none and solid are named here.
	 */
	public static final int FILL_NO_PATTERN = 0;
	public static final int FILL_SOLID = 1;

	public boolean getLocked();
	public void setLocked(boolean locked);
	public boolean getHidden();
	public void setHidden(boolean hidden);
	public NumberFormat getNumberFormat();
	public void setNumberFormat(NumberFormat format);
	public Font getFont();
	public void setFont(Font font);
	public int getHorizontalAlignment();
	public void setHorizontalAlignment(int align);
	public boolean getWrapText();
	public void setWrapText(boolean wrap);
	public int getVerticalAlignment();
	public void setVerticalAlignment(int align);
	public int getRotation();
	public void setRotation(int dgrees);
	public int getIndentLevel();
	public void setIndentLevel(int indentLevel);
	public boolean getShrinkToFit();
	public void setShrinkToFit(boolean shrink);
	public int getTextDirection();
	public void setTextDirection(int dir);
	/**
	 * Border and fill colors are bare ints; this interface defines no color constants.
	 */
	public int getLeftBorderStyle();
	public void setLeftBorderStyle(int style);
	public int getLeftBorderColor();
	public void setLeftBorderColor(int color);
	public int getRightBorderStyle();
	public void setRightBorderStyle(int style);
	public int getRightBorderColor();
	public void setRightBorderColor(int color);
	public int getTopBorderStyle();
	public void setTopBorderStyle(int style);
	public int getTopBorderColor();
	public void setTopBorderColor(int color);
	public int getBottomBorderStyle();
	public void setBottomBorderStyle(int style);
	public int getBottomBorderColor();
	public void setBottomBorderColor(int color);
	/**
	 * Diagonal down and up lines are switched on separately but share one style and one color.
	 */
	public boolean getDiagonalDownLine();
	public void setDiagonalDownLine(boolean down);
	public boolean getDiagonalUpLine();
	public void setDiagonalUpLine(boolean up);
	public int getDiagonalLineStyle();
	public void setDiagonalLineStyle(int style);
	public int getDiagonalLineColor();
	public void setDiagonalLineColor(int color);
	public int getFillPattern();
	public void setFillPattern(int fill);
	public int getForegroundFillColor();
	public void setForegroundFillColor(int color);
	public int getBackgroundFillColor();
	public void setBackgroundFillColor(int color);
}
