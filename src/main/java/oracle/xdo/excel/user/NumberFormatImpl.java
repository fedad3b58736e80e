/*
 * Holds a format string that CellStyleImpl reads in key and applyTo, where null keeps the style's
 * existing format.
 */
package oracle.xdo.excel.user;

/**
 * A number format string, such as "#,##0.00".
 */
class NumberFormatImpl implements NumberFormat
{
  private String mFormat;

  NumberFormatImpl(String format)
  {
    mFormat = format;
  }

  public String getFormatString()
  {
    return mFormat;
  }

  public void setFormatString(String format)
  {
    mFormat = format;
  }
}
