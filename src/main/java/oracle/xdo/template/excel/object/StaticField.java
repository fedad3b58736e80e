package oracle.xdo.template.excel.object;

/**
 * A template cell that holds no data field: its type (the Cell types, 1 for a string), value,
 * place, and the id of its trans-unit when its text is to be translated.
 */
public class StaticField
{
  private int mType;
  private CellValue mValue;
  private int mRow;
  private int mCol;
  private String mTransUnitId = null;

  public StaticField(int type, CellValue value, int row, int col)
  {
    mType = type;
    mValue = value;
    mRow = row;
    mCol = col;
  }

  public int getType()
  {
    return mType;
  }

  public CellValue getCellValue()
  {
    return mValue;
  }

  public int getRow()
  {
    return mRow;
  }

  public int getCol()
  {
    return mCol;
  }

  public String getTransUnitId()
  {
    return mTransUnitId;
  }

  public void setTransUnitId(String id)
  {
    mTransUnitId = id;
  }
}
