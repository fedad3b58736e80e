package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.ss.util.CellReference;

/**
 * The hyperlink of a cell; it is put on the cell when its target is set.
 */
class HyperlinkImpl implements Hyperlink
{
  private HSSFCell mCell;
  private HSSFHyperlink mLink;

  HyperlinkImpl(HSSFCell cell, HSSFHyperlink link)
  {
    mCell = cell;
    mLink = link;
  }

  public void setURL(String url)
  {
    mLink.setAddress(url);
    mCell.setHyperlink(mLink);
  }

  public void setScreenTip(String screenTip)
  {
    mLink.setLabel(screenTip);
  }

  /**
   * A link to a cell of the book.
   */
  public void setCellReference(String sheetName, int rowNo, int colNo)
  {
    HSSFHyperlink doc = mCell.getSheet().getWorkbook().getCreationHelper()
                             .createHyperlink(org.apache.poi.common.usermodel.HyperlinkType.DOCUMENT);
    doc.setAddress(new CellReference(sheetName, rowNo, colNo, false, false).formatAsString());
    mLink = doc;
    mCell.setHyperlink(mLink);
  }
}
