/*
 * Holds a formula as POI tokens and edits them in place: changeAddress shifts relative cell and
 * area references, changeNames points name tokens at other names, and clone gives a copy whose
 * tokens can be edited without touching this one.
 */
package oracle.xdo.excel.user;

import java.util.Vector;

import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;

/**
 * A cell formula as its parsed tokens.
 */
class FormulaImpl implements Formula, Cloneable
{
  private Workbook mBook;
  private Ptg[] mTokens;

  FormulaImpl(Workbook book, Ptg[] tokens)
  {
    mBook = book;
    mTokens = tokens;
  }

  Ptg[] getTokens()
  {
    return mTokens;
  }

  /**
   * Moves the relative references, as copying the formula to another cell does; absolute parts
   * stay.
   */
  public void changeAddress(int rowOffset, int colOffset)
  {
    for (int i = 0; i < mTokens.length; i++)
    {
      Ptg p = mTokens[i];
      if (p instanceof RefPtgBase)
      {
        // The token is copied before it is edited, so any other array sharing the old token object
        // is left unchanged. For example, shifting by (2, 1) turns A1 into B3 and $A1 into $A3.
        RefPtgBase r = (RefPtgBase) p.copy();
        if (r.isRowRelative()) r.setRow(r.getRow() + rowOffset);
        if (r.isColRelative()) r.setColumn(r.getColumn() + colOffset);
        mTokens[i] = r;
      }
      else if (p instanceof AreaPtgBase)
      {
        // Each corner is shifted only where its own row or column is relative, so A1:$C$5 shifted
        // by one row gives A2:$C$5.
        AreaPtgBase a = (AreaPtgBase) p.copy();
        if (a.isFirstRowRelative()) a.setFirstRow(a.getFirstRow() + rowOffset);
        if (a.isLastRowRelative()) a.setLastRow(a.getLastRow() + rowOffset);
        if (a.isFirstColRelative()) a.setFirstColumn(a.getFirstColumn() + colOffset);
        if (a.isLastColRelative()) a.setLastColumn(a.getLastColumn() + colOffset);
        mTokens[i] = a;
      }
    }
  }

  /**
   * Each reference to oldNames[i] becomes one to newNames[i]; pairs with a null are skipped.
   */
  public void changeNames(Vector oldNames, Vector newNames)
  {
    for (int i = 0; i < mTokens.length; i++)
    {
      if (!(mTokens[i] instanceof NamePtg))
        continue;
      // A name token holds the name's index in the book, which is compared with NameImpl.getIndex.
      int idx = ((NamePtg) mTokens[i]).getIndex();
      for (int j = 0; j < oldNames.size(); j++)
      {
        NameImpl o = (NameImpl) oldNames.elementAt(j);
        // newNames must have at least as many elements as oldNames, and the first matching pair
        // wins.
        NameImpl n = (NameImpl) newNames.elementAt(j);
        if (o != null && n != null && o.getIndex() == idx)
        {
          mTokens[i] = new NamePtg(n.getIndex());
          break;
        }
      }
    }
  }

  public Object clone()
  {
    Ptg[] copy = new Ptg[mTokens.length];
    for (int i = 0; i < copy.length; i++)
      copy[i] = mTokens[i].copy();
    return new FormulaImpl(mBook, copy);
  }
}
