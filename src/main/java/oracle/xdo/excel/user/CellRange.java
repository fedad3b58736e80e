/*
 * Holds a rectangular block of cells as zero-based first and last column and row numbers, with an
 * optional sheet and one absolute flag per bound. The string constructor splits off a sheet name
 * at '!' and resolves it through the workbook, then parses each side of ':' with CellRef. toString
 * rebuilds text in the same form, using CellRef's column-letter converter.
 */
package oracle.xdo.excel.user;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.common.StringUtil;

public class CellRange implements Cloneable{
	public static final String RCS_ID ="$Header$";
	private Sheet mSheet;
	private int mFirstColNo=0;
	private int mFirstRowNo=0;
	private int mLastColNo=0;
	private int mLastRowNo=0;
	/**
	 * Absolute flags only affect toString, where each adds a '$' before its column letters or row
	 * number.
	 */
	private boolean mAbsFirstCol=false;
	private boolean mAbsFirstRow=false;
	private boolean mAbsLastCol=false;
	private boolean mAbsLastRow=false;

	public CellRange(Sheet s, int firstCol, int firstRow,  int lastCol, int lastRow){
		mSheet = s;
		mFirstColNo = firstCol;
		mFirstRowNo = firstRow;
		mLastColNo = lastCol;
		mLastRowNo = lastRow;
	}
	/**
	 * Copies the sheet and the four bounds from org.
	 */
	public CellRange(CellRange org){
		mSheet = org.getSheet();
		mFirstColNo = org.getFirstColNo();
		mFirstRowNo = org.getFirstRowNo();
		mLastColNo = org.getLastColNo();
		mLastRowNo = org.getLastRowNo();
	}
	public CellRange(String rangeString, Workbook wb){
		String[] tokens = StringUtil.split(rangeString, "!");
		String range;
		if(tokens.length == 1){
			mSheet = null;
			range = tokens[0];
		}else if(wb==null){
			mSheet = null;
			range = tokens[1];
		}else{
			mSheet = wb.getSheet(tokens[0]);
			range = tokens[1];
		}
		
		tokens = StringUtil.split(range, ":");
		// Example: "$A$1:B3" gives first column 0 and row 0, both absolute, and last column 1 and
		// row 2.
		if(tokens.length == 2){
			CellRef ref = new CellRef(tokens[0], null);
			mFirstColNo = ref.getColNo();
			mFirstRowNo = ref.getRowNo();
			mAbsFirstCol = ref.getAbsoluteCol();
			mAbsFirstRow = ref.getAbsoluteRow();
			ref = new CellRef(tokens[1], null);
			mLastColNo = ref.getColNo();
			mLastRowNo = ref.getRowNo();
			mAbsLastCol = ref.getAbsoluteCol();
			mAbsLastRow = ref.getAbsoluteRow();
		}else{
			// Text without exactly one ':' leaves every bound at -1 and only logs, so callers must
			// check the bounds rather than catch an exception.
			mFirstColNo = -1;
			mFirstRowNo = -1;
			mLastColNo = -1;
			mLastRowNo = -1;
			Logger.log("Invalid range string specified.", 5);
		}
	}
		
	public Sheet getSheet(){
		return mSheet;
	}
	public void setSheet(Sheet s){
		mSheet = s;
	}
	public int getFirstRowNo(){
		return mFirstRowNo;
	}
	public void setFirstRowNo(int rowNo){
		mFirstRowNo = rowNo;
	}
	public int getLastRowNo(){
		return mLastRowNo;
	}
	public void setLastRowNo(int rowNo){
		mLastRowNo = rowNo;
	}
	public int getFirstColNo(){
		return mFirstColNo;
	}
	public void setFirstColNo(int colNo){
		mFirstColNo = colNo;
	}
	public int getLastColNo(){
		return mLastColNo;
	}
	public void setLastColNo(int colNo){
		mLastColNo = colNo;
	}
	public void setAbsolute(boolean absFirstCol, boolean absFirstRow,
							boolean absLastCol, boolean absLastRow){
		mAbsFirstCol = absFirstCol;
		mAbsFirstRow = absFirstRow;
		mAbsLastCol = absLastCol;
		mAbsLastRow = absLastRow;
	}

	public void setAbsoluteFirstRow(boolean absRow){
		mAbsFirstRow = absRow;
	}
	public boolean getAbsoluteFirstRow(){
		return	mAbsFirstRow;
	}
		
	public void setAbsoluteLastRow(boolean absRow){
		mAbsLastRow = absRow;
	}
	public boolean getAbsoluteLastRow(){
		return	mAbsLastRow;
	}
		
	public void setAbsoluteFirstCol(boolean absCol){
		mAbsFirstCol = absCol;
	}
	public boolean getAbsoluteFirstCol(){
		return	mAbsFirstCol;
	}
		
	public void setAbsoluteLastCol(boolean absCol){
		mAbsLastCol = absCol;
	}
	public boolean getAbsoluteLastCol(){
		return	mAbsLastCol;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		if(mSheet!=null){
			buf.append(mSheet.getSheetName());
			buf.append('!');
		}
		if(mAbsFirstCol) buf.append('$');
		buf.append(CellRef.convertColNoToString(mFirstColNo));
		if(mAbsFirstRow) buf.append('$');
		// Rows are kept zero-based and printed one-based, so row 2 prints as 3.
		buf.append(""+(mFirstRowNo+1));
		buf.append(':');
		if(mAbsLastCol) buf.append('$');
		buf.append(CellRef.convertColNoToString(mLastColNo));
		if(mAbsLastRow) buf.append('$');
		buf.append(""+(mLastRowNo+1));
		
		return buf.toString();
	}
}
