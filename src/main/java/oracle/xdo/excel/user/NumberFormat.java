/*
 * Declares a number format held as one readable, replaceable format string.
 */
package oracle.xdo.excel.user;

public interface NumberFormat{
	public static final String RCS_ID="$Header$";
	public String getFormatString();
	public void setFormatString(String format);
}
