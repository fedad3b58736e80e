/*
 * Declares a named cell range, settable from a CellRange, a string, or a sheet given as object,
 * name or number plus four bounds; the getters read the sheet and bounds back.
 */
package oracle.xdo.excel.user;

public interface Name{
	public static final String RCS_ID="$Header$";
	public String getName();
	public void setName(String name);

	public CellRange getRange();
	public void setRange(CellRange range);
	public void setRangeString(String range);
	public void setRange(Sheet sheet, int firstCol, int firstRow,  int lastCol, int lastRow);
	public void setRange(String sheetName, int firstCol, int firstRow,  int lastCol, int lastRow);
	public void setRange(int sheetNo, int firstCol, int firstRow,  int lastCol, int lastRow);
	
	public String getRangeString();
	public Sheet getSheet();
	public int getSheetNo();
	public int getFirstRowNo();
	public int getFirstColNo();
	public int getLastRowNo();
	public int getLastColNo();
}
