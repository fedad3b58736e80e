/*
 * Tracks the cells of one table row while keywords are parsed. A keyword starting with "cl" opens
 * a current cell, and later keywords go to that cell. "cellx" closes the cell, giving it the text
 * of _currentParagraph and the numeric value. Text is accepted only while a cell is current. Each
 * row is tagged old or new, and the table uses this tag to discard old rows.
 */
package oracle.xdo.template.rtf.common;

import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.RTFProperty;

/**
 * Properties of Word table rows
 *
 */
public class RTFTemplateTableRow extends RTFProperty {
  public final static String RCS_ID =
    "$Header$";


    protected Vector _cells;
    protected RTFTemplateTableCell _currentCell = null;
    protected boolean _inCell;


    protected RTFTemplateParagraph _currentParagraph;

    protected boolean _lastrow;

    /**
     * The constructors always overwrite this -1; the no-argument constructor picks ROW_TYPE_NEW.
     */
    protected int _rowType = -1;

    public static final int ROW_TYPE_OLD = 1;
    public static final int ROW_TYPE_NEW = 2;

    public RTFTemplateTableRow() {
      this( ROW_TYPE_NEW);
    }

    public RTFTemplateTableRow(int type) {
        super();
        _rowType = type;
        _cells = new Vector(4);
        _inCell = false;
    }

    public final boolean getLastrow()
    {
      return _lastrow;
    }

    public final Vector getCells()
    {
      return _cells;
    }

    public final boolean isOldType()
    {
      return _rowType == ROW_TYPE_OLD;
    }



    public final RTFTemplateTableCell getCurrentTableCell()
    {
        return _currentCell;
    }

    public void addCurrentCell()
    {
      _cells.addElement(_currentCell);
    }

    public final void setCurrentTableCell(RTFTemplateTableCell currentCell)
    {
      _currentCell = currentCell;
    }

    /**
     * "cell" replaces the current cell with a fresh one without storing the old one. While inside
     * a cell, other keywords are passed to the cell but false is still returned.
     */
    public boolean parseDefaultKeyword(String keyword) {
        if(keyword.equals("cell"))
        {
          _currentCell = new RTFTemplateTableCell();
          return true;
        }

        if(_inCell && _currentCell != null)
          _currentCell.parseKeyword(keyword);
        else
        {
          // Outside a cell, "trbrdr" plus one character, or any keyword starting with "brdr",
          // counts as handled.
          if (keyword.startsWith("trbrdr") && keyword.length() == 7)
            return true;

          if(keyword.startsWith("brdr"))
            return true;

          if(keyword.startsWith("cl"))
          {
            if(_currentCell == null)
              _currentCell = new RTFTemplateTableCell();
            _inCell = true;
            return _currentCell.parseKeyword(keyword);
          }
        }
        return false;
    }

    /**
     * This class never assigns _currentParagraph, so it must be set from elsewhere before "cellx"
     * arrives. The closed cell is not added to _cells here, and it is no longer current
     * afterwards.
     */
    public boolean parseDefaultKeyword(String keyword, int value) {
      if(keyword.equals("cellx"))
      {
        if(_currentCell == null)
          _currentCell = new RTFTemplateTableCell();
        _currentCell.addText(_currentParagraph.getText());
        _currentCell.parseKeyword(keyword, value);
        _currentCell = null;
        _inCell = false;
        return true;
      }

      if(keyword.startsWith("brdr"))
        return true;
      else return false;
    }

    public boolean parseText(String text)
    {
      if(_currentCell != null)
        return _currentCell.addText(text);
      else return false;
    }

    public final synchronized Object clone() {
        try {
            RTFTemplateTableRow row = (RTFTemplateTableRow) super.clone();

            return row;
        } catch (CloneNotSupportedException e) {
            Logger.log(e);

            return null;
        }
    }
}
