/*
 * Declares a sheet row that creates, finds and deletes cells by column, with height and hidden
 * state.
 */
package oracle.xdo.excel.user;

public interface Row {
	public static final String RCS_ID="$Header$";
	public Cell createCell(int colNo);
	public Cell getCell(int colNo);
	public void deleteCell(int colNo);
	public int getFirstColumnNo();
	public int getRowNo();
	public int getLastColumnNo();
	public void setHeight(float height);
	public float getHeight();
	public boolean isHidden();
	public void setHide(boolean hide);
}
