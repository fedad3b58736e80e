/*
 * Writes an HTML table through matched calls: `startTable`, then for each row `startRow`, for each
 * cell `startCell`, the content, and `endCell`, followed by `endRow` and finally `endTable`. The
 * table, row and cell attributes become inline CSS, and the column widths become col elements.
 * Cell tags are kept on a stack so that `endCell` closes th or td to match. This class never calls
 * the paragraph renderer itself; it only hands it out to whoever writes the cell content.
 */
package oracle.xdo.flowgenerator.html.table;

import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.common.TmpWriter;
import oracle.xdo.flowgenerator.html.CSS;
import oracle.xdo.flowgenerator.html.HTMLGenProps;
import oracle.xdo.flowgenerator.html.ParagraphRender;
import oracle.xdo.flowgenerator.html.Render;

/**
 * Writes tables, rows and cells as HTML; the cells' paragraphs go through the paragraph
 * renderer.
 */
public class TableRender extends Render
{
  private final ParagraphRender mParaRender;

  public TableRender(TmpWriter out, HTMLGenProps props, CSS css, String locale, ParagraphRender paraRender)
  {
    mOut = out;
    mProps = props;
    mCSS = css;
    mLocale = locale;
    mParaRender = paraRender;
  }

  public ParagraphRender getParagraphRender()
  {
    return mParaRender;
  }

  public void startTable(TableAttribute ta)
  {
    StringBuffer style = new StringBuffer();
    // The widths stay null when there is no attribute or no widths, and then no col elements are
    // written.
    float[] widths = null;
    if (ta != null)
    {
      if (ta.getSpaceBefore() > 0)
        style.append("margin-top:").append(f2s(ta.getSpaceBefore())).append("pt;");
      if (ta.getSpaceAfter() > 0)
        style.append("margin-bottom:").append(f2s(ta.getSpaceAfter())).append("pt;");
      // Centre sets both side margins to auto. End sets only the left margin, which pushes the
      // table right. Start adds nothing.
      if (ta.getAlignment() == TableAttribute.ALIGN_CENTER)
        style.append("margin-left:auto;margin-right:auto;");
      else if (ta.getAlignment() == TableAttribute.ALIGN_END)
        style.append("margin-left:auto;");
      renderBorder(ta.getBorder(), style);
      widths = ta.getColumnWidths();
    }
    println("<table" + styleString(style) + ">");
    if (widths != null)
    {
      for (float w : widths)
        println("<col style=\"width:" + f2s(w) + "pt;\" />");
    }
  }

  public void startRow(RowAttribute ra)
  {
    StringBuffer style = new StringBuffer();
    // A null attribute or a height of zero or less leaves the row without a style.
    if (ra != null && ra.getHeight() > 0)
      style.append("height:").append(f2s(ra.getHeight())).append("pt;");
    println("<tr" + styleString(style) + ">");
  }

  public void startCell(CellAttribute ca)
  {
    StringBuffer style = new StringBuffer();
    String tag = "td";
    String span = "";
    if (ca != null)
    {
      // Every cell type other than a data cell becomes a header cell.
      if (ca.getType() != CellAttribute.TYPE_DATA_CELL)
        tag = "th";
      // Spans of 1 or less are left out, since 1 is the HTML default.
      if (ca.getColSpan() > 1)
        span += " colspan=\"" + ca.getColSpan() + "\"";
      if (ca.getRowSpan() > 1)
        span += " rowspan=\"" + ca.getRowSpan() + "\"";
      // White is treated as no background whatever the alpha byte: 0x00ffffff is skipped, while
      // 0xeeeeee gives "background-color:#eeeeee;".
      if ((ca.getBackGroundColor() & 0xffffff) != 0xffffff)
        style.append("background-color:").append(color(ca.getBackGroundColor())).append(';');
      renderBorderSide("top", ca.getTopBorderType(), ca.getTopBorderWidth(), ca.getTopBorderColor(), style);
      renderBorderSide("bottom", ca.getBottomBorderType(), ca.getBottomBorderWidth(), ca.getBottomBorderColor(), style);
      renderBorderSide("left", ca.getStartBorderType(), ca.getStartBorderWidth(), ca.getStartBorderColor(), style);
      renderBorderSide("right", ca.getEndBorderType(), ca.getEndBorderWidth(), ca.getEndBorderColor(), style);
      // The CSS shorthand order is top, right, bottom, left, so end padding goes second and start
      // padding last. For example, 2, 4, 2, 6 gives "padding:2pt 4pt 2pt 6pt;".
      style.append("padding:").append(f2s(ca.getTopPadding())).append("pt ")
           .append(f2s(ca.getEndPadding())).append("pt ").append(f2s(ca.getBottomPadding())).append("pt ")
           .append(f2s(ca.getStartPadding())).append("pt;");
      switch (ca.getVerticalAlignment())
      {
        case CellAttribute.VALIGN_CENTER: style.append("vertical-align:middle;"); break;
        case CellAttribute.VALIGN_BOTTOM: style.append("vertical-align:bottom;"); break;
        // Centre and bottom map to middle and bottom; every other value becomes top.
        default: style.append("vertical-align:top;");
      }
    }
    print("<" + tag + span + styleString(style) + ">");
    // Pushed last-in first-out, so the cells of a nested table close before the enclosing cell.
    mCellTags.push(tag);
  }

  private final java.util.ArrayDeque<String> mCellTags = new java.util.ArrayDeque<String>();

  public void endCell()
  {
    // An `endCell` with no open cell falls back to "</td>".
    println("</" + (mCellTags.isEmpty() ? "td" : mCellTags.pop()) + ">");
  }

  public void endRow()
  {
    println("</tr>");
  }

  public void endTable()
  {
    println("</table>");
  }
}
