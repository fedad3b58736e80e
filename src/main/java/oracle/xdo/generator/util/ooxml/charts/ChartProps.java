package oracle.xdo.generator.util.ooxml.charts;

/**
 * ChartConverter sets mGraphType, and mFontSize is in hundredths of a point. mRefID is the
 * relationship id of the data workbook.
 */
public class ChartProps {
  public ChartProps() {}
  
  public int      mGraphType;
  public int[]    mCombinationGraphTypes;
  public boolean  mShowLegend = true;
  public int      mFontSize   = 1800;
  public String   mRefID      = "rId1";
}
