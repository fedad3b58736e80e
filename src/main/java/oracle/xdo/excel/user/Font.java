/*
 * Declares a cell font: size as a double, color as an int, bold, italic, strike-through, outline
 * and shadow flags, an underline style, and a name tied to a family and a character set. Name,
 * family and charset change only together, through setFontNameAndFamily.
 */
package oracle.xdo.excel.user;

public interface Font{
	public static final String RCS_ID="$Header$";

	/**
	 * Underline codes are not contiguous; the accounting styles jump to 33 and 34.
	 */
	public static final int UNDERLINE_NONE = 0;
	public static final int UNDERLINE_SINGLE = 1;
	public static final int UNDERLINE_DOUBLE = 2;
	public static final int UNDERLINE_SINGLE_ACCOUNTING = 33;
	public static final int UNDERLINE_DOUBLE_ACCOUNTING = 34;

	/**
	 * Family codes for the family argument of setFontNameAndFamily and for getFamily.
	 */
	public static final int FAMILY_NONE = 0;
	public static final int FAMILY_ROMAN = 1;
	public static final int FAMILY_SWISS = 2;
	public static final int FAMILY_MODERN = 3;
	public static final int FAMILY_SCRIPT = 4;
	public static final int FAMILY_DECORATIVE = 5;

	/**
	 * Character set codes for the charset argument of setFontNameAndFamily and the result of
	 * getCharset.
	 */
	public static final int CHARSET_ANSI = 0;
	public static final int CHARSET_DEFAULT = 1;
	public static final int CHARSET_SYMBOL = 2;
	public static final int CHARSET_JAPANESE_SJIS = 128;
	public static final int CHARSET_KOREAN_HANGUL = 129;
	public static final int CHARSET_KOREAN_JOHAB = 130;
	public static final int CHARSET_CHINESE_GB2313 = 134;
	public static final int CHARSET_CHINESE_BIG5 = 136;
	public static final int CHARSET_GREEK = 161;
	public static final int CHARSET_TURKISH = 162;
	public static final int CHARSET_VIETNAMESE = 163;
	public static final int CHARSET_HEBREW = 177;
	public static final int CHARSET_ARABIC = 178;
	public static final int CHARSET_BALTIC = 186;
	public static final int CHARSET_CYRILLIC = 204;
	public static final int CHARSET_THAI = 222;
	public static final int CHARSET_LATIN2 = 238;
	public static final int CHARSET_OEM_LATIN1 = 255;

	public double getSize();
	public void setSize(double size);
	public int getColor();
	public void setColor(int color);
	public String getFontName();
	public int getCharset();
	public int getFamily();
	public void setFontNameAndFamily(String fontName, int family, int charset);
	public boolean isBold();
	public void setBold(boolean bold);
	public boolean isItalic();
	public void setItalic(boolean italic);
	public boolean isStrikeThrough();
	public void setStrikeThrough(boolean strike);
	public boolean isOutline();
	public void setOutline(boolean outline);
	public boolean isShadow();
	public void setShadow(boolean shadow);
	public int getUnderlineStyle();
	public void setUnderlineStyle(int style);
}
