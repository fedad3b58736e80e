/*
 * Holds one cell address as zero-based column and row numbers with an optional sheet and separate
 * absolute flags, and converts between that form and text such as "$C$5". The parsing constructor
 * and toString both rely on the static column-letter converters at the end.
 */
package oracle.xdo.excel.user;

import oracle.xdo.excel.user.common.StringUtil;

public class CellRef implements Cloneable{
	public static final String RCS_ID ="$Header$";
	private Sheet mSheet;
	private int mColNo=0;
	private int mRowNo=0;
	private boolean mAbsCol=false;
	private boolean mAbsRow=false;

	public CellRef(Sheet s, int col, int row){
		mSheet = s;
		mColNo = col;
		mRowNo = row;
	}

	public CellRef(int col, int row){
		mSheet = null;
		mColNo = col;
		mRowNo = row;
	}

	public CellRef(String refString, Workbook wb){
		String[] tokens = StringUtil.split(refString, "!");
		String ref;
		if(tokens.length==1){
			mSheet = null;
			ref = tokens[0];
		}else{
			// A sheet name before '!' is looked up in wb, so wb must be non-null for such text.
			mSheet = wb.getSheet(tokens[0]);
			ref = tokens[1];
		}
		
		if(ref.charAt(0)=='$'){
			mAbsCol = true;
		}else{
			mAbsCol = false;
		}
		int s = mAbsCol ? 1: 0;

		// Scans past the column letters to the first '$' or digit; "$C$5" yields column 2 and row
		// 4 with both flags set, and "B12" yields column 1 and row 11.
		for(int i=s; i<ref.length(); i++){
			char c = ref.charAt(i);
			if(c=='$'){
				mAbsRow = true;
				mColNo = convertStringToColNo(ref.substring(s, i));
				mRowNo = Integer.parseInt(ref.substring(i+1))-1;
				break;
			}else if(Character.isDigit(c)){
				mAbsRow = false;
				mColNo = convertStringToColNo(ref.substring(s, i));
				mRowNo = Integer.parseInt(ref.substring(i))-1;
				break;
			}
		}
	}
		
	public Sheet getSheet(){
		return mSheet;
	}
	public void setSheet(Sheet s){
		mSheet = s;
	}
		
	public int getRowNo(){
		return mRowNo;
	}
	public void setRowNo(int rowNo){
		mRowNo = rowNo;
	}
	public int getColNo(){
		return mColNo;
	}
	public void setColNo(int colNo){
		mColNo = colNo;
	}
	public void setAbsoluteCol(boolean absCol){
		mAbsCol = absCol;
	}
	public boolean getAbsoluteCol(){
		return mAbsCol;
	}

	public void setAbsoluteRow(boolean absRow){
		mAbsRow = absRow;
	}
	public boolean getAbsoluteRow(){
		return mAbsRow;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		if(mSheet!=null){
			buf.append(mSheet.getSheetName());
			buf.append('!');
		}
		if(mAbsCol) buf.append('$');
		buf.append(convertColNoToString(mColNo));
		if(mAbsRow) buf.append('$');
		buf.append(""+(mRowNo+1));
		
		return buf.toString();
	}

	/**
	 * Example: 27 gives first letter 65+1-1 = 'A' and second letter 65+1 = 'B', so "AB"; 0 to 25
	 * give a single letter.
	 */
	public static String convertColNoToString(int colNo){
		StringBuffer buf = new StringBuffer();
		int firstChar, secondChar;

		if(colNo<=25){
			secondChar = 65 + colNo%26;
			buf.append( (char)secondChar );
		}else{
			firstChar = 65+colNo/26-1;
			secondChar = 65 + colNo%26;
			buf.append( (char)firstChar ).append( (char)secondChar );
		}
		return buf.toString();
	}

	/**
	 * Inverse of convertColNoToString: "AB" gives (0+1)*26 + 1 = 27 and "C" gives 2.
	 */
	public static int convertStringToColNo(String colNoStr){
		int colNo;
		int firstChar, secondChar;

		if(colNoStr.length() == 2){
			firstChar = (int)colNoStr.charAt(0);
			secondChar = (int)colNoStr.charAt(1);
			colNo = (firstChar-65+1)*26 + (secondChar-65);
		}else{
			secondChar = (int)colNoStr.charAt(0);
			colNo = secondChar-65;
		}
		return colNo;
	}
}
