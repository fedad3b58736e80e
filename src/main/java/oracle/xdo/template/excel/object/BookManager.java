package oracle.xdo.template.excel.object;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.xliff.XLIFFUtil;

/**
 * Reads the XDO names of an Excel template and writes the XSL that turns XML data into the
 * action-language XML of BookDataParser; also reads the data of a filled workbook back through
 * the same names (XDO XML), or dumps a workbook as XML or CSV.
 * <p>
 * Template rules: a name XDO_?ELEM? on a cell takes the value of the data element ELEM (the first
 * one under the current record); a name XDO_GROUP_?ELEM? on a block of whole rows repeats the
 * block for each ELEM element (groups nest by containment); XDO_CROSSTAB_?NAME? marks the block
 * whose corner, header and data cells format a crosstab. The sheet XDO_METADATA may hold, below a
 * cell "Data Constraints:", rows of a name and an XPath expression written as &lt;?expr?&gt;: for a
 * field, the value to show; for a group, the records to repeat over; XDO_LINK_?ELEM? a link
 * target for the field ELEM; XDO_STYLE_PROPERTY_?ELEM? a style (PROPERTY such as COLOR or
 * BACKGROUND_COLOR, i.e. the CSS property in capitals with '_'); XDO_SKIPROW_?ELEM? 1 or true to
 * drop the row; XDO_SHEET_? the records that each get a sheet of their own and XDO_SHEET_NAME_?
 * its name; XDO_MARKUP_? and XDO_NEWSHEET_? true or false; XDO_NS_?prefix? a namespace URI;
 * XDO_CROSSTAB_?NAME? "record;row field;column field;measure". XDOROOT?ELEM? names the root of
 * the XDO XML read back.
 */
public class BookManager
{
  private Workbook mBook;
  private Vector mNames;
  private Properties mProps = new Properties();
  /** metadata name to expression, in the order of the metadata sheet */
  private Hashtable mMeta = new Hashtable();
  private Vector mMetaOrder = new Vector();
  /** template sheets with XDO names, in book order */
  private Vector mSheets = new Vector();

  private XLIFFUtil mXLIFFUtil = new XLIFFUtil();
  private Hashtable mUnits = new Hashtable();
  private Vector mUnitsIndex = new Vector();
  private Hashtable mStaticFields = new Hashtable();
  private Vector mStaticFieldsIndex = new Vector();

  /** An XDO block of a sheet: a group, a crosstab or a field. */
  private static class Area
  {
    String mName;
    String mElem;
    int mR1, mC1, mR2, mC2;
    Vector mChildren = new Vector();

    Area(Name n)
    {
      mName = n.getName();
      mElem = elementName(mName);
      mR1 = n.getFirstRowNo();
      mC1 = n.getFirstColNo();
      mR2 = n.getLastRowNo();
      mC2 = n.getLastColNo();
    }

    boolean contains(Area a)
    {
      return a != this && mR1 <= a.mR1 && a.mR2 <= mR2 && !(mR1 == a.mR1 && mR2 == a.mR2 && mName.compareTo(a.mName) > 0);
    }
  }

  /** The XDO names of one template sheet. */
  private static class SheetInfo
  {
    Sheet mSheet;
    Vector mGroups = new Vector();
    Vector mTopGroups = new Vector();
    Vector mCrosstabs = new Vector();
    /** "row,col" to field name */
    Hashtable mFields = new Hashtable();
    Vector mFieldAreas = new Vector();
  }

  public BookManager(Workbook book, Vector names)
  {
    mBook = book;
    mNames = names;
  }

  /**
   * "XDO_GROUP_?EMP?" gives "EMP": the text between the first and the last '?'.
   */
  static String elementName(String name)
  {
    int q1 = name.indexOf('?');
    int q2 = name.lastIndexOf('?');
    if (q1 < 0)
      return name;
    return q2 > q1 ? name.substring(q1 + 1, q2) : name.substring(q1 + 1);
  }

  /**
   * Reads the names and the metadata of the template, and, when asked, makes the trans-units of
   * its static texts.
   */
  public void process(boolean extractXLIFF, Properties props)
  {
    if (props != null)
      mProps = props;
    readMetadata();
    mSheets.clear();
    for (int i = 0; i < mBook.getNumberOfSheets(); i++)
    {
      Sheet sheet = mBook.getSheet(i);
      if (sheet.getSheetName().equalsIgnoreCase(ExcelConstants.XDO_METADATA_SHEET))
        continue;
      SheetInfo info = readSheet(sheet);
      if (info != null)
        mSheets.addElement(info);
    }
    collectStaticFields();
    if (extractXLIFF)
      mXLIFFUtil.createTransUnits(mUnits, mUnitsIndex, mStaticFields, mStaticFieldsIndex, mProps);
  }

  private void readMetadata()
  {
    Sheet meta = mBook.getSheet(ExcelConstants.XDO_METADATA_SHEET);
    if (meta == null)
      return;
    boolean inData = false;
    for (int r = meta.getFirstRowNo(); r <= meta.getLastRowNo(); r++)
    {
      Row row = meta.getRow(r);
      if (row == null)
        continue;
      String key = null;
      String expr = null;
      for (int c = Math.max(0, row.getFirstColumnNo()); c <= row.getLastColumnNo(); c++)
      {
        Cell cell = row.getCell(c);
        String text = (cell == null || cell.getType() != Cell.TYPE_STRING) ? null : cell.getStringValue().trim();
        if (text == null || text.length() == 0)
          continue;
        if (text.equals(ExcelConstants.XDO_TEMPLATE_DATACONSTRAINT_ROW))
        {
          inData = true;
          key = null;
          break;
        }
        if (key == null)
          key = text;
        else if (expr == null)
          expr = text;
      }
      if (inData && key != null && expr != null)
      {
        if (expr.startsWith(ExcelConstants.XDO_SYNTAX_START) && expr.endsWith(ExcelConstants.XDO_SYNTAX_END))
          expr = expr.substring(2, expr.length() - 2).trim();
        mMeta.put(key, expr);
        mMetaOrder.addElement(key);
      }
    }
  }

  private SheetInfo readSheet(Sheet sheet)
  {
    SheetInfo info = new SheetInfo();
    info.mSheet = sheet;
    for (int i = 0; i < mNames.size(); i++)
    {
      Name n = (Name) mNames.elementAt(i);
      if (!n.getSheet().getSheetName().equals(sheet.getSheetName()))
        continue;
      String name = n.getName();
      if (name.startsWith(ExcelConstants.XDO_GROUP_PREFIX))
        info.mGroups.addElement(new Area(n));
      else if (name.startsWith(ExcelConstants.XDO_CROSSTAB_PREFIX))
        info.mCrosstabs.addElement(new Area(n));
      else if (name.startsWith(ExcelConstants.XDO_PREFIX))
      {
        Area a = new Area(n);
        info.mFieldAreas.addElement(a);
        for (int r = a.mR1; r <= a.mR2; r++)
          for (int c = a.mC1; c <= a.mC2; c++)
            info.mFields.put(r + "," + c, name);
      }
    }
    if (info.mGroups.isEmpty() && info.mCrosstabs.isEmpty() && info.mFields.isEmpty())
      return null;
    // Each group goes under the smallest group that holds its rows.
    for (int i = 0; i < info.mGroups.size(); i++)
    {
      Area g = (Area) info.mGroups.elementAt(i);
      if (isCopy(info.mGroups, g))
        continue;
      Area parent = null;
      for (int j = 0; j < info.mGroups.size(); j++)
      {
        Area p = (Area) info.mGroups.elementAt(j);
        if (!isCopy(info.mGroups, p) && p.contains(g) && (parent == null || parent.contains(p)))
          parent = p;
      }
      if (parent == null)
        info.mTopGroups.addElement(g);
      else
        parent.mChildren.addElement(g);
    }
    return info;
  }

  private void collectStaticFields()
  {
    mStaticFields.clear();
    mStaticFieldsIndex.removeAllElements();
    for (int i = 0; i < mSheets.size(); i++)
    {
      SheetInfo info = (SheetInfo) mSheets.elementAt(i);
      Vector fields = new Vector();
      Sheet sheet = info.mSheet;
      for (int r = sheet.getFirstRowNo(); r <= sheet.getLastRowNo(); r++)
      {
        Row row = sheet.getRow(r);
        if (row == null)
          continue;
        for (int c = Math.max(0, row.getFirstColumnNo()); c <= row.getLastColumnNo(); c++)
        {
          Cell cell = row.getCell(c);
          if (cell == null || info.mFields.containsKey(r + "," + c) || inCrosstab(info, r))
            continue;
          int type = cell.getType();
          fields.addElement(new StaticField(type, new CellValue(type == Cell.TYPE_STRING ? cell.getStringValue() : null,
                                                                type == Cell.TYPE_NUMERIC ? cell.getNumericValue() : 0), r, c));
        }
      }
      mStaticFields.put(sheet.getSheetName(), fields);
      mStaticFieldsIndex.addElement(sheet.getSheetName());
    }
  }

  private static boolean inCrosstab(SheetInfo info, int row)
  {
    for (int i = 0; i < info.mCrosstabs.size(); i++)
    {
      Area a = (Area) info.mCrosstabs.elementAt(i);
      if (a.mR1 <= row && row <= a.mR2)
        return true;
    }
    return false;
  }

  private StaticField staticField(String sheetName, int row, int col)
  {
    Vector fields = (Vector) mStaticFields.get(sheetName);
    for (int i = 0; fields != null && i < fields.size(); i++)
    {
      StaticField f = (StaticField) fields.elementAt(i);
      if (f.getRow() == row && f.getCol() == col)
        return f;
    }
    return null;
  }

  private String meta(String key)
  {
    return (String) mMeta.get(key);
  }

  /** The first metadata entry whose name starts with the prefix, as {name, expression}. */
  private String[] metaStartingWith(String prefix)
  {
    for (int i = 0; i < mMetaOrder.size(); i++)
    {
      String k = (String) mMetaOrder.elementAt(i);
      if (k.startsWith(prefix))
        return new String[] { k, meta(k) };
    }
    return null;
  }

  private boolean metaTrue(String key)
  {
    String[] m = metaStartingWith(key);
    return m != null && ("true".equalsIgnoreCase(m[1]) || "'true'".equalsIgnoreCase(m[1]));
  }

  private static String attr(String s)
  {
    return XMLEscape.escape(s);
  }

  /** An attribute of a literal result element: braces are doubled, as it is a value template. */
  private static String avt(String s)
  {
    return XMLEscape.escape(s).replace("{", "{{").replace("}", "}}");
  }

  private static String rc(int row, int col)
  {
    return "R" + (row + 1) + "C" + (col + 1);
  }

  //////////////////////////////////// XSL ////////////////////////////////////

  public void generateXSLT(OutputStream out) throws IOException
  {
    out.write(ExcelConstants.XML_HEADER);
    out.write(ExcelConstants.XML_COMMENT);
    Writer w = new OutputStreamWriter(out, ExcelConstants.ENC_UTF8);
    w.write(ExcelConstants.XSLT_STYLESHEET_START1);
    w.write(" " + ExcelConstants.XDOXSLT_NAMESPACE);
    w.write(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"");
    for (int i = 0; i < mMetaOrder.size(); i++)
    {
      String k = (String) mMetaOrder.elementAt(i);
      if (k.startsWith(ExcelConstants.XDO_NAMESPACE_PREFIX) || k.startsWith(ExcelConstants.XDO_EXTNAMESPACE_PREFIX))
        w.write(" " + ExcelConstants.XDO_SYNTAX_NAMESPACE_PREFIX + elementName(k) + "=\"" + attr(meta(k)) + "\"");
    }
    w.write(ExcelConstants.XSLT_STYLESHEET_START2 + "\n");
    w.write(ExcelConstants.XSLT_TEMPLATE_MATCH + "\n");
    boolean newSheet = metaTrue(ExcelConstants.XDO_NEWSHEET)
                       || "true".equalsIgnoreCase(mProps.getProperty(ExcelConstants.EXCEL_OUTPUT_NEWSHEET));
    w.write(ExcelConstants.XSLT_WORKBOOK_START + ExcelConstants.XSLT_MARKUP
            + (metaTrue(ExcelConstants.XDO_MARKUP) ? "true" : "false") + ExcelConstants.XSLT_ATTRIBUTE_END
            + ExcelConstants.XSLT_NEWSHEET + newSheet + ExcelConstants.XSLT_START_END + "\n");
    String[] burst = metaStartingWith(ExcelConstants.XDO_BURSTING_ID);
    String[] burstName = metaStartingWith(ExcelConstants.XDO_BURSTING_SHEETNAME);
    for (int i = 0; i < mSheets.size(); i++)
    {
      SheetInfo info = (SheetInfo) mSheets.elementAt(i);
      String src = info.mSheet.getSheetName();
      // The records of XDO_SHEET_? each get a copy of the first sheet with XDO names.
      boolean bursting = burst != null && i == 0;
      String target = avt(src);
      if (bursting)
      {
        w.write(ExcelConstants.XSLT_BURSTING_LOOP_START + attr(burst[1]) + "\">\n");
        target = burstName != null ? "{" + attr(burstName[1]) + "}" : avt(src) + "{position()}";
      }
      w.write(ExcelConstants.XSLT_WORKSHEET_START + avt(src) + ExcelConstants.XSLT_WORKSHEET_TARGET + target
              + ExcelConstants.XSLT_START_END + "\n");
      Sheet s = info.mSheet;
      writeRows(w, info, s.getFirstRowNo(), s.getLastRowNo(), info.mTopGroups, 1);
      w.write(ExcelConstants.XSLT_WORKSHEET_END + "\n");
      if (bursting)
        w.write(ExcelConstants.XSLT_GROUP_LOOP_END + "\n");
    }
    w.write(ExcelConstants.XSLT_WORKBOOK_END + "\n");
    w.write(ExcelConstants.XSLT_TEMPLATE_END + "\n");
    w.write(ExcelConstants.XSLT_STYLESHEET_END + "\n");
    w.flush();
  }

  private static Area startingAt(Vector areas, int row)
  {
    for (int i = 0; i < areas.size(); i++)
    {
      Area a = (Area) areas.elementAt(i);
      if (a.mR1 == row)
        return a;
    }
    return null;
  }

  private void writeRows(Writer w, SheetInfo info, int from, int to, Vector groups, int level)
    throws IOException
  {
    int r = from;
    while (r <= to)
    {
      Area g = startingAt(groups, r);
      Area ct = startingAt(info.mCrosstabs, r);
      if (g != null)
      {
        writeGroup(w, info, g, level);
        r = g.mR2 + 1;
      }
      else if (ct != null)
      {
        writeCrosstab(w, ct);
        r = ct.mR2 + 1;
      }
      else
      {
        writeRow(w, info, r);
        r++;
      }
    }
  }

  private void writeGroup(Writer w, SheetInfo info, Area g, int level) throws IOException
  {
    String select = meta(g.mName);
    if (select != null)
      w.write(ExcelConstants.XSLT_BURSTING_LOOP_START + attr(select) + "\">");
    else
      w.write(ExcelConstants.XSLT_GROUP_LOOP_START + attr(g.mElem) + "\">");
    w.write(ExcelConstants.XSLT_GROUP_VAR1 + ExcelConstants.XSLT_GROUP_VARNAME + ExcelConstants.XSLT_GROUP_VAR2 + "\n");
    w.write(ExcelConstants.XSLT_GROUP_START + avt(g.mName) + ExcelConstants.XSLT_GROUP_SEQ1
            + ExcelConstants.XSLT_GROUP_SEQ2 + ExcelConstants.XSLT_GROUP_LEVEL + level
            + ExcelConstants.XSLT_GROUP_ENDCELL + rc(g.mR2, g.mC2) + ExcelConstants.XSLT_START_END + "\n");
    writeRows(w, info, g.mR1, g.mR2, g.mChildren, level + 1);
    w.write(ExcelConstants.XSLT_GROUP_END + ExcelConstants.XSLT_GROUP_LOOP_END + "\n");
  }

  private void writeRow(Writer w, SheetInfo info, int r) throws IOException
  {
    Sheet sheet = info.mSheet;
    Row row = sheet.getRow(r);
    TreeSet cols = new TreeSet();
    if (row != null)
    {
      for (int c = Math.max(0, row.getFirstColumnNo()); c <= row.getLastColumnNo(); c++)
        if (row.getCell(c) != null)
          cols.add(Integer.valueOf(c));
    }
    Enumeration keys = info.mFields.keys();
    while (keys.hasMoreElements())
    {
      String k = (String) keys.nextElement();
      if (k.startsWith(r + ","))
        cols.add(Integer.valueOf(k.substring(k.indexOf(',') + 1)));
    }
    w.write(ExcelConstants.XSLT_ROW_START);
    for (Object o : cols)
    {
      int c = ((Integer) o).intValue();
      String field = (String) info.mFields.get(r + "," + c);
      if (field != null)
      {
        writeFieldCell(w, field, r, c);
        continue;
      }
      w.write(ExcelConstants.XSLT_CELL_START + c + "\" copy=\"" + rc(r, c));
      StaticField sf = staticField(sheet.getSheetName(), r, c);
      if (sf != null && sf.getTransUnitId() != null)
        w.write(ExcelConstants.XSLT_TRANSUNIT_ID + avt(sf.getTransUnitId()));
      w.write(ExcelConstants.XSLT_TAG_END1);
    }
    w.write(ExcelConstants.XSLT_ROW_END + "\n");
  }

  private void writeFieldCell(Writer w, String field, int r, int c) throws IOException
  {
    String elem = elementName(field);
    String select = meta(field);
    if (select == null)
      select = "(.//" + elem + ")[1]";
    w.write(ExcelConstants.XSLT_CELL_START + c + "\" field=\"" + avt(field) + "\" style=\"" + rc(r, c)
            + ExcelConstants.XSLT_START_END);
    w.write(ExcelConstants.XSLT_SELECT_VALUE + attr(select) + ExcelConstants.XSLT_TAG_END1);
    String link = meta(ExcelConstants.XDO_LINK_PREFIX + elem + "?");
    if (link != null)
      w.write(ExcelConstants.XSLT_LINK_START + "underline" + ExcelConstants.XSLT_START_END
              + ExcelConstants.XSLT_SELECT_VALUE + attr(link) + ExcelConstants.XSLT_TAG_END1
              + ExcelConstants.XSLT_LINK_END);
    String skip = meta(ExcelConstants.XDO_SKIPROW_PREFIX + elem + "?");
    if (skip != null)
      w.write(ExcelConstants.XSLT_SKIPROW_START + ExcelConstants.XSLT_SELECT_VALUE + attr(skip)
              + ExcelConstants.XSLT_TAG_END1 + ExcelConstants.XSLT_SKIPROW_END);
    String end = ExcelConstants.XDO_STYLE_END_PREFIX + elem + "?";
    for (int i = 0; i < mMetaOrder.size(); i++)
    {
      String k = (String) mMetaOrder.elementAt(i);
      if (k.startsWith(ExcelConstants.XDO_STYLE_START_PREFIX + "_") && k.endsWith(end))
      {
        String type = k.substring(ExcelConstants.XDO_STYLE_START_PREFIX.length() + 1, k.length() - end.length())
                       .toLowerCase().replace('_', '-');
        w.write(ExcelConstants.XSLT_OVERRIDESTYLE_START + attr(type) + ExcelConstants.XSLT_START_END
                + ExcelConstants.XSLT_SELECT_VALUE + attr(meta(k)) + ExcelConstants.XSLT_TAG_END1
                + ExcelConstants.XSTL_OVERRIDESTYLE_END);
      }
    }
    w.write(ExcelConstants.XSLT_CELL_END);
  }

  /**
   * The metadata of XDO_CROSSTAB_?NAME? is "record;row field;column field;measure": the measure
   * summed per row and column value, both sorted.
   */
  private void writeCrosstab(Writer w, Area ct) throws IOException
  {
    String spec = meta(ct.mName);
    String[] p = spec == null ? new String[0] : spec.split(";");
    if (p.length != 4)
    {
      Logger.log(this, ct.mName + ": the metadata must be record;row;column;measure", 5);
      return;
    }
    String rec = attr(p[0].trim()), rowF = attr(p[1].trim()), colF = attr(p[2].trim()), m = attr(p[3].trim());
    w.write("<CrosstabData name=\"" + avt(ct.mName) + "\">");
    w.write("<xsl:variable name=\"ct\" select=\".//" + rec + "\"/>");
    w.write("<xsl:variable name=\"cols\" as=\"xs:anyAtomicType*\"><xsl:perform-sort select=\"distinct-values($ct/" + colF
            + ")\"><xsl:sort select=\".\"/></xsl:perform-sort></xsl:variable>");
    w.write("<FieldSection axis=\"col\"><xsl:for-each select=\"$cols\"><Field><xsl:value-of select=\".\"/></Field></xsl:for-each></FieldSection>");
    w.write("<xsl:for-each select=\"distinct-values($ct/" + rowF + ")\"><xsl:sort select=\".\"/><xsl:variable name=\"r\" select=\".\"/>");
    w.write("<DataRow><Field><xsl:value-of select=\"$r\"/></Field><xsl:for-each select=\"$cols\"><xsl:variable name=\"c\" select=\".\"/>");
    w.write("<Value><xsl:value-of select=\"sum($ct[" + rowF + " = $r and " + colF + " = $c]/" + m + ")\"/></Value>");
    w.write("</xsl:for-each></DataRow></xsl:for-each></CrosstabData>\n");
  }

  //////////////////////////////////// XLIFF ////////////////////////////////////

  public void generateXLIFFOutput(boolean extractXLIFF, OutputStream out, Properties props)
    throws IOException
  {
    if (extractXLIFF && out != null)
      mXLIFFUtil.generateXLIFFOutput(out, mUnits, mUnitsIndex, props);
  }

  //////////////////////////////////// data ////////////////////////////////////

  /**
   * The text of a cell: numbers without a ".0" for whole values, "" when blank.
   */
  static String text(Cell cell)
  {
    if (cell == null)
      return "";
    switch (cell.getType())
    {
    case Cell.TYPE_NUMERIC:
      return number(cell.getNumericValue());
    case Cell.TYPE_STRING:
      return cell.getStringValue();
    case Cell.TYPE_BOOLEAN:
      return String.valueOf(cell.getBooleanValue());
    case Cell.TYPE_FORMULA:
      return cell.getStringValue();
    default:
      return "";
    }
  }

  static String number(double d)
  {
    if (d == Math.rint(d) && Math.abs(d) < 1e15)
      return String.valueOf((long) d);
    return String.valueOf(d);
  }

  private static Cell cellAt(Sheet sheet, int r, int c)
  {
    Row row = sheet.getRow(r);
    return row == null ? null : row.getCell(c);
  }

  /**
   * The data of a filled workbook as XML: fields become elements named after them, and each
   * record of a group an element with its fields and inner groups. Groups that repeat in rows
   * give one record per row (or per block as high as their fields reach); names that
   * excel-output-markup made (XDO_GROUP_?EMP?1 ...) are read as further records.
   */
  public void generateXDOXML(OutputStream out, Properties props) throws IOException
  {
    boolean emptyTag = props != null && "true".equalsIgnoreCase(props.getProperty(ExcelConstants.EXCEL_DATA_EMPTYTAG));
    String root = "ROWSET";
    for (int i = 0; i < mNames.size(); i++)
    {
      String n = ((Name) mNames.elementAt(i)).getName();
      if (n.startsWith(ExcelConstants.XDO_DOCUMENT_ROOT))
        root = elementName(n.substring(ExcelConstants.XDO_DOCUMENT_ROOT.length() - 1));
    }
    Writer w = new OutputStreamWriter(out, ExcelConstants.ENC_UTF8);
    w.write(ExcelConstants.XML_HEADER_STR + "\n<" + root + ">\n");
    for (int i = 0; i < mSheets.size(); i++)
    {
      SheetInfo info = (SheetInfo) mSheets.elementAt(i);
      Sheet s = info.mSheet;
      writeRecord(w, info, null, s.getFirstRowNo(), s.getLastRowNo(), info.mTopGroups, emptyTag, "  ");
    }
    w.write("</" + root + ">\n");
    w.flush();
  }

  private void writeRecord(Writer w, SheetInfo info, Area group, int r1, int r2, Vector children,
                           boolean emptyTag, String indent) throws IOException
  {
    // fields of this record: inside it and in no inner group
    for (int i = 0; i < info.mFieldAreas.size(); i++)
    {
      Area f = (Area) info.mFieldAreas.elementAt(i);
      if (f.mName.startsWith(ExcelConstants.XDO_DOCUMENT_ROOT) || f.mR1 < (group == null ? 0 : group.mR1)
          || (group != null && f.mR1 > group.mR2) || insideAny(children, f.mR1) || isCopy(info.mFieldAreas, f))
        continue;
      int row = group == null ? f.mR1 : r1 + (f.mR1 - group.mR1);
      String value = text(cellAt(info.mSheet, row, f.mC1));
      if (value.length() > 0 || emptyTag)
        w.write(indent + "<" + f.mElem + ">" + XMLEscape.escape(value) + "</" + f.mElem + ">\n");
    }
    for (int i = 0; i < children.size(); i++)
    {
      Area g = (Area) children.elementAt(i);
      if (group != null && (g.mR1 < group.mR1 || g.mR1 > group.mR2))
        continue;
      for (int k = 0; k < info.mGroups.size(); k++)
      {
        Area inst = (Area) info.mGroups.elementAt(k);
        if (!(inst == g || (inst.mElem.equals(g.mElem) && isCopy(info.mGroups, inst)))
            || (group != null && (inst.mR1 < r1 || inst.mR2 > r2)))
          continue;
        int height = recordHeight(info, g);
        for (int r = inst.mR1; r <= inst.mR2; r += height)
        {
          w.write(indent + "<" + g.mElem + ">\n");
          writeRecord(w, info, g, r, Math.min(inst.mR2, r + height - 1), g.mChildren, emptyTag, indent + "  ");
          w.write(indent + "</" + g.mElem + ">\n");
        }
      }
    }
  }

  /** A group record spans the rows its fields reach; with inner groups, the whole group. */
  private static int recordHeight(SheetInfo info, Area g)
  {
    if (!g.mChildren.isEmpty())
      return g.mR2 - g.mR1 + 1;
    int h = 1;
    for (int i = 0; i < info.mFieldAreas.size(); i++)
    {
      Area f = (Area) info.mFieldAreas.elementAt(i);
      if (f.mR1 >= g.mR1 && f.mR1 <= g.mR2 && !isCopy(info.mFieldAreas, f))
        h = Math.max(h, f.mR1 - g.mR1 + 1);
    }
    return h;
  }

  /** Whether the name is a numbered copy (XDO_?A?1) of another name in the list. */
  private static boolean isCopy(Vector areas, Area a)
  {
    int q = a.mName.lastIndexOf('?');
    return q >= 0 && q < a.mName.length() - 1;
  }

  private static boolean insideAny(Vector groups, int row)
  {
    for (int i = 0; i < groups.size(); i++)
    {
      Area g = (Area) groups.elementAt(i);
      if (g.mR1 <= row && row <= g.mR2)
        return true;
    }
    return false;
  }

  /**
   * Every visible sheet as Worksheet/Row/Cell elements with the cell values.
   */
  public void generateXML(OutputStream out) throws IOException
  {
    Writer w = new OutputStreamWriter(out, ExcelConstants.ENC_UTF8);
    w.write(ExcelConstants.XML_HEADER_STR + "\n<Workbook>\n");
    for (int i = 0; i < mBook.getNumberOfSheets(); i++)
    {
      Sheet s = mBook.getSheet(i);
      if (s.getHiddenState() != Sheet.STATE_VISIBLE)
        continue;
      w.write("  <Worksheet name=\"" + attr(s.getSheetName()) + "\">\n");
      for (int r = s.getFirstRowNo(); r <= s.getLastRowNo(); r++)
      {
        Row row = s.getRow(r);
        if (row == null || row.getLastColumnNo() < 0)
          continue;
        w.write("    <Row index=\"" + (r + 1) + "\">");
        for (int c = Math.max(0, row.getFirstColumnNo()); c <= row.getLastColumnNo(); c++)
        {
          Cell cell = row.getCell(c);
          if (cell != null && text(cell).length() > 0)
            w.write("<Cell index=\"" + (c + 1) + "\">" + XMLEscape.escape(text(cell)) + "</Cell>");
        }
        w.write("</Row>\n");
      }
      w.write("  </Worksheet>\n");
    }
    w.write("</Workbook>\n");
    w.flush();
  }

  /**
   * The visible sheets (not XDO_METADATA) one after another as comma-separated values; texts with
   * a comma, a quote or a line break are quoted.
   */
  public void generateCSV(OutputStream out) throws IOException
  {
    Writer w = new OutputStreamWriter(out, ExcelConstants.ENC_UTF8);
    for (int i = 0; i < mBook.getNumberOfSheets(); i++)
    {
      Sheet s = mBook.getSheet(i);
      if (s.getHiddenState() != Sheet.STATE_VISIBLE
          || s.getSheetName().equalsIgnoreCase(ExcelConstants.XDO_METADATA_SHEET))
        continue;
      for (int r = s.getFirstRowNo(); r <= s.getLastRowNo(); r++)
      {
        Row row = s.getRow(r);
        if (row == null || row.getLastColumnNo() < 0)
          continue;
        StringBuffer line = new StringBuffer();
        for (int c = 0; c <= row.getLastColumnNo(); c++)
        {
          if (c > 0)
            line.append(',');
          String v = text(row.getCell(c));
          if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
            v = "\"" + v.replace("\"", "\"\"") + "\"";
          line.append(v);
        }
        w.write(line.append("\r\n").toString());
      }
    }
    w.flush();
  }
}
