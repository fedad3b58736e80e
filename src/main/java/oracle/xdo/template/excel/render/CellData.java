package oracle.xdo.template.excel.render;

import java.util.Hashtable;

/**
 * A Cell element of the action-language XML. Index is the output column (-1 when missing). A
 * static cell names its template cell in copy ("R<row>C<col>", one-based) and, when translated,
 * its trans-unit id; a data cell names its XDO name in field, its template cell in style, and
 * has the data as its text.
 */
public class CellData
{
  private int mIndex;
  private String mCopy;
  private String mId;
  private String mField;
  private String mStyle;
  private int mRowMark;
  private String mValue = null;
  private LinkData mLink = null;
  private SkipRowData mSkipRow = null;
  private Hashtable mOverrideStyles = new Hashtable();

  public CellData(int index, String copy, String id, String field, String style, int rowMark)
  {
    mIndex = index;
    mCopy = copy;
    mId = id;
    mField = field;
    mStyle = style;
    mRowMark = rowMark;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public String getCopy()
  {
    return mCopy;
  }

  public String getId()
  {
    return mId;
  }

  public String getField()
  {
    return mField;
  }

  public String getStyle()
  {
    return mStyle;
  }

  public int getRowMark()
  {
    return mRowMark;
  }

  public String getValue()
  {
    return mValue;
  }

  void setValue(String value)
  {
    mValue = value;
  }

  public LinkData getCurrentLink()
  {
    return mLink;
  }

  void setLink(LinkData link)
  {
    mLink = link;
  }

  public SkipRowData getCurrentSkipRow()
  {
    return mSkipRow;
  }

  void setSkipRow(SkipRowData skipRow)
  {
    mSkipRow = skipRow;
  }

  /**
   * style type (such as "color") to value
   */
  public Hashtable getOverrideStyles()
  {
    return mOverrideStyles;
  }
}
