/*
 * Streams the action-language XML through a SAX handler and turns each element start and end into
 * a call on one BookDataWriter. Shared state carries context between callbacks: a stack of open
 * groups, the cell being read, a text buffer, the last Link or OverrideStyle attribute, and the
 * crosstab section or data row being filled. The writer sees calls in document order: workbook
 * content, then for each sheet startWorksheet before its content. Rows, groups and crosstab pieces
 * follow in between, and the output is written only when Workbook closes.
 */
package oracle.xdo.template.excel.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.render.crosstab.CrosstabData;
import oracle.xdo.template.excel.render.crosstab.CrosstabRowData;
import oracle.xdo.template.excel.render.crosstab.Field;
import oracle.xdo.template.excel.render.crosstab.FieldSection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the action-language XML (what the template's XSL makes of the data) and drives a
 * BookDataWriter with it:
 * <pre>
 * &lt;Workbook Markup="false" Newsheet="false"&gt;
 *   &lt;Worksheet srcName="Sheet1" targetName="Sheet1"&gt;
 *     &lt;Row&gt;&lt;Cell Index="0" copy="R1C1"/&gt;&lt;/Row&gt;
 *     &lt;Group name="XDO_GROUP_?EMP?" seq="1" level="1" endCell="R2C3"&gt;
 *       &lt;Row&gt;&lt;Cell Index="0" field="XDO_?NAME?" style="R2C1"&gt;Ann&lt;/Cell&gt;...&lt;/Row&gt;
 *     &lt;/Group&gt;
 *     &lt;CrosstabData name="XDO_CROSSTAB_?CT?"&gt;
 *       &lt;FieldSection axis="col"&gt;&lt;Field&gt;Q1&lt;/Field&gt;...&lt;/FieldSection&gt;
 *       &lt;DataRow&gt;&lt;Field&gt;2023&lt;/Field&gt;&lt;Value&gt;10&lt;/Value&gt;...&lt;/DataRow&gt;
 *     &lt;/CrosstabData&gt;
 *   &lt;/Worksheet&gt;
 * &lt;/Workbook&gt;
 * </pre>
 * A Cell may hold Link (Style attribute, URL text), OverrideStyle (name attribute, value text)
 * and SkipRow (1 drops the row) elements.
 */
public class BookDataParser extends DefaultHandler
{
  /**
   * Built in the constructor from the template, markup flag, new-sheet flag and trans-units; it
   * receives every call this handler makes.
   */
  private BookDataWriter mWriter;
  /**
   * Passed on only to finishWorkbook, at the end of the Workbook element.
   */
  private Object mOutput;

  /**
   * The GroupData of each open Group element, innermost on top; a new group takes the top one as
   * its parent, or null at sheet level.
   */
  private Stack mGroups = new Stack();
  /**
   * Non-null only between a Cell start and end tag, so Link, OverrideStyle and SkipRow elements
   * outside a Cell are ignored.
   */
  private CellData mCell;
  private StringBuffer mText = new StringBuffer();
  /**
   * Stays set after its element ends; a Link with no Style attribute gets null here and so falls
   * back to "underline".
   */
  private String mChildAttr;
  /**
   * Non-null only while inside a FieldSection; with mDataRow it decides which axis a Field goes
   * to.
   */
  private FieldSection mSection;
  private CrosstabRowData mDataRow;

  public BookDataParser(Workbook template, String markup, boolean newSheet, Hashtable units,
                        Object output)
  {
    mWriter = new BookDataWriter(template, markup, newSheet, units);
    mOutput = output;
  }

  /**
   * Element matching uses the local name, which SAX parsers need not fill in unless namespace
   * awareness is on.
   */
  public void parserXMLDocument(InputStream in) throws Exception
  {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setNamespaceAware(true);
    f.newSAXParser().parse(in, this);
  }

  /**
   * A missing or blank attribute gives the default, and surrounding spaces are trimmed, so " 3 "
   * gives 3; any other non-number throws NumberFormatException.
   */
  private static int intAttr(Attributes a, String name, int dflt)
  {
    String v = a.getValue(name);
    if (v == null || v.trim().length() == 0)
      return dflt;
    return Integer.parseInt(v.trim());
  }

  public void startElement(String uri, String local, String qName, Attributes a)
  {
    // The text of a cell that comes before a child element is part of its value.
    if (mCell != null)
      mCell.setValue((mCell.getValue() == null ? "" : mCell.getValue()) + mText);
    // Clearing here keeps a child element's text apart from the text its parent already took.
    mText.setLength(0);
    if (local.equals("Workbook"))
    {
      mWriter.setWorkbookContent(new WorkbookData(a.getValue("Markup"),
                                                  "true".equalsIgnoreCase(a.getValue("Newsheet"))));
    }
    else if (local.equals("Worksheet"))
    {
      mWriter.startWorksheet();
      mWriter.setWorksheetContent(new WorksheetData(a.getValue("srcName"), a.getValue("targetName")));
    }
    else if (local.equals("Group"))
    {
      Object parent = mGroups.isEmpty() ? null : mGroups.peek();
      // Missing attributes default to seq 0, level 1 and rowMark 0.
      GroupData g = new GroupData(a.getValue("name"), intAttr(a, "seq", 0), intAttr(a, "level", 1),
                                  a.getValue("endCell"), intAttr(a, "rowMark", 0), parent);
      mGroups.push(g);
      mWriter.startGroup(g);
      // A repeat (seq 1 and up) makes the writer keep its row index once: this call takes that
      // turn, so the group's first row comes after the rows written before it.
      if (g.getSeq() >= 1)
        mWriter.startRow();
    }
    else if (local.equals("Row"))
    {
      // Every open group, not just the innermost, is widened to take in the new row index, with -1
      // as no column yet.
      int row = mWriter.startRow();
      for (int i = 0; i < mGroups.size(); i++)
        ((GroupData) mGroups.elementAt(i)).include(row, -1);
    }
    else if (local.equals("Cell"))
    {
      mCell = new CellData(intAttr(a, "Index", -1), a.getValue("copy"), a.getValue("id"),
                           a.getValue("field"), a.getValue("style"), intAttr(a, "rowMark", 0));
    }
    else if (local.equals("Link"))
    {
      mChildAttr = a.getValue("Style");
    }
    else if (local.equals("OverrideStyle"))
    {
      mChildAttr = a.getValue("name");
    }
    else if (local.equals("CrosstabData"))
    {
      mWriter.startCrosstabData(new CrosstabData(a.getValue("name")));
    }
    else if (local.equals("FieldSection"))
    {
      mSection = new FieldSection(a.getValue("axis"));
      mWriter.startFieldSection(mSection);
    }
    else if (local.equals("DataRow"))
    {
      mDataRow = new CrosstabRowData();
      mWriter.startDataRow();
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    mText.append(ch, start, length);
  }

  public void endElement(String uri, String local, String qName) throws SAXException
  {
    String text = mText.toString();
    mText.setLength(0);
    if (local.equals("Cell") && mCell != null)
    {
      // Text after the last child element is appended to what came before it.
      if (mCell.getValue() == null)
        mCell.setValue(text);
      else
        mCell.setValue(mCell.getValue() + text);
      mWriter.finishCell(mCell);
      // Each open group is told of the finished cell's column index, so outer groups grow along
      // with inner ones.
      for (int i = 0; i < mGroups.size(); i++)
        ((GroupData) mGroups.elementAt(i)).include(((GroupData) mGroups.elementAt(i)).getPosition()[2],
                                                   mCell.getIndex());
      mCell = null;
    }
    else if (local.equals("Link") && mCell != null)
    {
      // A blank text gives a null URL.
      mCell.setLink(new LinkData(text.trim().length() == 0 ? null : text.trim(),
                                 mChildAttr == null ? "underline" : mChildAttr));
    }
    else if (local.equals("OverrideStyle") && mCell != null)
    {
      if (mChildAttr != null)
        mCell.getOverrideStyles().put(mChildAttr, text.trim());
    }
    else if (local.equals("SkipRow") && mCell != null)
    {
      // Only "1" or "true" in any case drop the row: "TRUE" gives 1, "0" or "yes" give 0.
      mCell.setSkipRow(new SkipRowData("1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim()) ? 1 : 0));
    }
    else if (local.equals("Row"))
    {
      mWriter.finishRow();
    }
    else if (local.equals("Group"))
    {
      mWriter.finishGroup((GroupData) mGroups.pop());
    }
    else if (local.equals("Field"))
    {
      // A Field inside a DataRow is its row heading and goes to the "row" axis; otherwise it goes
      // to the open section's axis, and a Field outside both is dropped.
      if (mDataRow != null)
        mWriter.finishField("row", new Field(text));
      else if (mSection != null)
        mWriter.finishField(mSection.getAxis(), new Field(text));
    }
    else if (local.equals("Value") && mDataRow != null)
    {
      mDataRow.addValue(text);
    }
    else if (local.equals("DataRow"))
    {
      mWriter.finishDataRow(mDataRow);
      // Cleared so a later Field or Value outside a data row is not added to this one.
      mDataRow = null;
    }
    else if (local.equals("FieldSection"))
    {
      mSection = null;
    }
    else if (local.equals("CrosstabData"))
    {
      mWriter.finishCrosstabData();
    }
    else if (local.equals("Workbook"))
    {
      // endElement may throw only SAXException, so a failure while writing the output is wrapped
      // in one.
      try
      {
        mWriter.finishWorkbook(mOutput);
      }
      catch (IOException e)
      {
        throw new SAXException(e);
      }
    }
  }
}
