/*
 * Declares a worksheet that creates, reads and deletes rows by number and holds its name, number,
 * visibility, protection and per-column widths.
 */
package oracle.xdo.excel.user;

public interface Sheet{
	public static final String RCS_ID="$Header$";
	
	/**
	 * Visibility codes for setHiddenState and getHiddenState.
	 */
	public static final int STATE_VISIBLE = 0;
	public static final int STATE_HIDDEN = 1;
	public static final int STATE_VERY_HIDDEN = 2;

	public void deleteRow(int rowNo);
	public void deleteRows(int firstRowNo, int lastRowNo);
	public Row createRow(int rowNo);
	public int getFirstRowNo();
	public int getLastRowNo();
	public Row getRow(int rowNo);
	public String getSheetName();
	public int getSheetNo();
	public void setSheetName(String sheetName);
	public void setHiddenState(int STATE);
	public int getHiddenState();
	public boolean isProtected();

	public int getColumnWidth(int colNo);
	public void setColumnWidth(int colNo, int width);
}
