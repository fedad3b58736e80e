/*
 * Declares the editable view of one spreadsheet cell: a type code, a style, a getter and setter
 * pair for each kind of value, a formula, a hyperlink factory, row and column spans, and a
 * conditional format.
 */
package oracle.xdo.excel.user;

import java.util.Date;

public interface Cell{
	public static final String RCS_ID="$Header$";
	/**
	 * Type codes for getType and setType; TYPE_UNKNOWN is -1, outside the 0 to 6 run of the
	 * others.
	 */
	public static final int TYPE_UNKNOWN=-1;
	public static final int TYPE_NUMERIC=0;
	public static final int TYPE_STRING=1;
	public static final int TYPE_FORMULA=2;
	public static final int TYPE_BLANK=3;
	public static final int TYPE_BOOLEAN=4;
	public static final int TYPE_ERROR=5;
	public static final int TYPE_DATETIME=6;
	
	/**
	 * Error codes are not contiguous, so compare against these names rather than testing a range.
	 */
	public static final int ERROR_NULL=0;
	public static final int ERROR_DIV_BY_ZERO=7;
	public static final int ERROR_VALUE=15;
	public static final int ERROR_REF=23;
	public static final int ERROR_NAME=29;
	public static final int ERROR_NUM=36;
	public static final int ERROR_NA=42;

	public int getType();
	public void setType(int type);

	public CellStyle getStyle();
	public void setStyle(CellStyle style);

	public boolean getBooleanValue();
	public void setBooleanValue(boolean value);
	public int getErrorValue();
	public void setErrorValue(int value);
	public String getStringValue();
	public void setStringValue(String value);
	public double getNumericValue();
	public void setNumericValue(double value);
	public Date getDateValue();
	public void setDateValue(Date value);
	public Formula getFormula();
	public void setFormula(Formula formula);
	public Hyperlink createHyperlink();

	public int getColumnSpan();
	public void setColumnSpan(int colSpan);
	public int getRowSpan();
	public void setRowSpan(int rowSpan);

	public ConditionalFormat getConditionalFormat();
	public void setConditionalFormat(ConditionalFormat format);
}
