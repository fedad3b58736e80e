/*
 * Declares a hyperlink to a URL or a sheet cell, with a screen tip.
 */
package oracle.xdo.excel.user;

public interface Hyperlink{
	public static final String RCS_ID="$Header$";
	public void setURL(String url);
	public void setScreenTip(String screenTip);
	public void setCellReference(String sheetName, int rowNo, int colNo);
}
