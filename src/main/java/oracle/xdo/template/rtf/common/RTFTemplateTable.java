/*
 * Holds the rows of an RTF table and forwards keywords and text to the current row. setTrowd and
 * addRow store a row and make it current; newRow makes one current without storing it until
 * addCurrentRow is called. The parse methods dereference the current row, so they throw
 * NullPointerException before any row exists. The type given to setRowType applies to rows created
 * afterwards.
 */
package oracle.xdo.template.rtf.common;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.group.RTFGroupProvider;

public class RTFTemplateTable extends RTFProperty
{
  public final static String RCS_ID =
    "$Header$";

  protected Vector _rows = new Vector(5);
  protected RTFTemplateTableRow _currentRow = null;
  protected int _level;

  protected int _currentRowType = RTFTemplateTableRow.ROW_TYPE_NEW;

  protected RTFGroupProvider _groupProvider;
  protected RTFTemplateParagraph _currentParagraph;

  public RTFTemplateTable()
  {
    this(null);
  }
  public RTFTemplateTable(RTFGroupProvider rprovider)
  {
    super();
    _groupProvider  = rprovider;
    _level =0;
  }

  public void setTrowd()
  {
    addRow(new RTFTemplateTableRow(_currentRowType));
  }

  public void setLevel(int level)
  {
    _level = level;
  }

  public RTFTemplateTableRow getCurrentRow()
  {
    return _currentRow;
  }

  public int getLevel()
  {
    return _level;
  }

  public Vector getRows()
  {
    return _rows;
  }

  public void newRow()
  {
    _currentRow = new RTFTemplateTableRow(_currentRowType);
  }

  /**
   * True only before any row has been created or stored.
   */
  public boolean isFirstRow()
  {
    if(_rows.size() == 0 && _currentRow == null)
      return true;
    else
      return false;
  }

  /**
   * Switching to the new type purges every stored row of the old type. The loop runs backwards so
   * that a removal does not shift elements that are still to be checked.
   */
  public void setRowType(int type)
  {
    _currentRowType = type;


    if(type == RTFTemplateTableRow.ROW_TYPE_NEW)
    {
      // removed invalid prevous rows
      for(int i = _rows.size()-1; i >= 0; i--)
      {
        RTFTemplateTableRow row = (RTFTemplateTableRow)_rows.elementAt(i);
        if(row.isOldType())
          _rows.removeElementAt(i);
      }
    }
  }

  public void addRow(RTFTemplateTableRow prop)
  {
    _rows.addElement(prop);
    _currentRow = prop;
  }

  public void addCurrentRow()
  {
    _rows.addElement(_currentRow);
  }

  public boolean parseDefaultKeyword(String keyword)
  {
    return _currentRow.parseKeyword(keyword);
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return _currentRow.parseKeyword(keyword, parameter);
  }

  public boolean parseText(String text)
  {
    return _currentRow.parseText(text);
  }
}
