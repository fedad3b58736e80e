package oracle.xdo.generator.util.ooxml.charts;

/**
 * ChartConverter sets mGraphType, and mFontSize is in hundredths of a point.
 */
public class ChartProps {
  public ChartProps() {}
  
  public int      mGraphType;
  public int[]    mCombinationGraphTypes;
  public boolean  mShowLegend = true;
  public int      mFontSize   = 1800;
}
