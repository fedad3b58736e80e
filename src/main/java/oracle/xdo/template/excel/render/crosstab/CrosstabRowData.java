package oracle.xdo.template.excel.render.crosstab;

import java.util.Vector;

/**
 * A DataRow element: the measure values of one crosstab row, one per column header.
 */
public class CrosstabRowData
{
  private Vector mValues = new Vector();

  public void addValue(String value)
  {
    mValues.addElement(value);
  }

  public Vector getValues()
  {
    return mValues;
  }
}
