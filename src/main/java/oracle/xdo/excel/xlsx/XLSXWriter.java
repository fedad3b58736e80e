/*
 * Writes an XLSX workbook as a sequence of zip entries. The constructor opens the output and
 * builds the shared-string, style, workbook and content-type parts. Callers then open sheets with
 * newSheet, fill in cells, tables, images, names and links on the current sheet, and finish with
 * close. Only one sheet is held at a time: opening the next sheet, or closing, writes out the
 * current one, after which it can no longer be changed. Tables and images go into the zip as soon
 * as they are created, while workbook-wide parts are written only in close, with the content-type
 * list last.
 */
package oracle.xdo.excel.xlsx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;

import oracle.xdo.common.image.ImageConverter;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.parts.AppXml;
import oracle.xdo.excel.xlsx.parts.CoreXml;
import oracle.xdo.excel.xlsx.parts.Rels;
import oracle.xdo.excel.xlsx.parts.SharedStringsXml;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.StylesXml;
import oracle.xdo.excel.xlsx.parts.TableXml;
import oracle.xdo.excel.xlsx.parts.Theme1Xml;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.ZIPWriter;

public class XLSXWriter
{
  /**
   * Every part and image is written into this zip, and close always closes it.
   */
  private ZIPWriter mOut;
  /**
   * Each part is registered here through addPart, and close writes the list after everything else.
   */
  private ContentTypesXml mContentTypes;
  private WorkbookXml mWorkbook;
  private SharedStringsXml mSharedStrings;
  private StylesXml mStyles;
  private AppXml mApp;
  /**
   * Stays null until the first newSheet; every sheet-level method dereferences it, so newSheet
   * must be called before any of them.
   */
  private SheetXml mCurSheet = null;

  /**
   * Ids start at 1 and advance only after a table or image has been written, so ids are
   * consecutive.
   */
  private int mNextTableId = 1;
  private int mNextImageId = 1;

  private static final float DEFAULT_COLUMN_WIDTH = 48;
  private static final float DEFAULT_ROW_HEIGHT = 15;
 
  private float mDefaultRowHeight = DEFAULT_ROW_HEIGHT;
  private float mDefaultColumnWidth = DEFAULT_COLUMN_WIDTH;
  
  public XLSXWriter(String path, Properties props) throws IOException
  {
    mOut = new ZIPWriter(path);
    initDocument();
  }
  
  public XLSXWriter(OutputStream out, Properties props) throws IOException
  {
    mOut = new ZIPWriter(out);
    initDocument();
  }
  
  private void initDocument() throws IOException
  {
    mContentTypes = new ContentTypesXml();
    mSharedStrings = new SharedStringsXml();
    mContentTypes.addPart(mSharedStrings);
    
    mStyles = new StylesXml();
    mContentTypes.addPart(mStyles);
  
    // The workbook is given the shared-string, style and content-type parts, and newSheet later
    // creates each sheet through it.
    mWorkbook = new WorkbookXml(mSharedStrings, mStyles, mContentTypes);
    mContentTypes.addPart(mWorkbook);
    
    // The app part is registered with the content types only in close, after it has been written.
    mApp = new AppXml();
  }
  
  public float getDefaultRowHeight()
  {
    return mDefaultRowHeight;
  }

  public float getDefaultColumnWidth()
  {
    return mDefaultColumnWidth;
  }

  public void close() throws IOException
  {
    try
    {
    // newSheet writes only the sheet it replaces, so the last sheet is written here, before the
    // workbook-wide parts.
    if (mCurSheet != null)
    {
      mCurSheet.outputTo(mOut);
    }
    
    Rels rels;
    // The package relationships point at the workbook, core-properties and app-properties paths
    // written below.
    rels = new Rels("_rels/.rels");
    rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "xl/workbook.xml");
    rels.add("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties", "docProps/core.xml");
    rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties", "docProps/app.xml");
    rels.outputTo(mOut);
    
    mApp.outputTo(mOut);
    mContentTypes.addPart(mApp);
    
    CoreXml core = new CoreXml();
    core.outputTo(mOut);
    mContentTypes.addPart(core);

    Theme1Xml theme = new Theme1Xml();
    theme.outputTo(mOut);
    mContentTypes.addPart(theme);
    
    //output shared strings
    mSharedStrings.outputTo(mOut);
    
    //output styles
    mStyles.outputTo(mOut);
    
    //output workbook
    mWorkbook.outputTo(mOut);
  
    // The content-type list is written after the app, core, theme, sheet and table parts have all
    // been registered, so it covers every one of them.
    Logger.log("Number of parts="+mContentTypes.getNumberOfParts(), 1);
    
    //output content type mapping
    mContentTypes.outputTo(mOut);
 
    mOut.finish();
    }
    finally
    {
      // The stream is closed even when writing a part throws; finish runs only after every part
      // has been written.
      mOut.close();
    }
  }

  public void newSheet(String sheetName) throws IOException
  {
    // The previous sheet goes into the zip before it is replaced, and the writer keeps no
    // reference to it afterwards.
    if (mCurSheet != null)
    {
      mCurSheet.outputTo(mOut);
    }
    mCurSheet = mWorkbook.createSheet(sheetName);
    mContentTypes.addPart(mCurSheet);
    // Sheet names are recorded in the app part in the order the sheets are opened.
    mApp.addSheet(sheetName);
  }
  
  public float getColumnWidth(int colNo)
  {
    // The size and cell methods below act only on the current sheet.
    return mCurSheet.getColumnWidth(colNo);
  }
  
  public void setColumnWidth(int colNo, float width)
  {
    mCurSheet.setColumnWidth(colNo, width);
  }

  public float getRowHeight(int rowNo)
  {
    return mCurSheet.getRowHeight(rowNo);
  }

  public void setRowHeight(int rowNo, float height)
  {
    mCurSheet.setRowHeight(rowNo, height);
  }


  public void createTable(TableAttribute ta) throws IOException
  {
    // The table is written at once, and its id is used only by this table.
    TableXml table = mCurSheet.createTable(ta, mNextTableId);
    
    mContentTypes.addPart( table);
    
    table.outputTo(mOut);
    mNextTableId++;
  }
  
  public void setCellStyle(int colNo, int rowNo, CellStyle s)
  {
    Cell c = mCurSheet.getCell(colNo, rowNo);
    c.setStyle(s);
  }
  
  public void setCellNumericValue(int colNo, int rowNo, double val)
  {
    Cell c = mCurSheet.getCell(colNo, rowNo);
    c.setNumericValue(val);
  }

  public void setCellStringValue(int colNo, int rowNo, String val)
  {
    Cell c = mCurSheet.getCell(colNo, rowNo);
    c.setStringValue(val, false);
  }
  
  public void setCellRichText(int colNo, int rowNo, String richText)
  {
    Cell c = mCurSheet.getCell(colNo, rowNo);
    c.setStringValue(richText, true);
  }

  public void setCellSpans(int colNo, int rowNo, int colSpan, int rowSpan)
  {
    Cell c = mCurSheet.getCell(colNo, rowNo);
    c.setSpans(colSpan, rowSpan);
  }
  
  public void drawImage(int colNo, int rowNo, byte[] imageData, float width, float height) throws IOException
  {
    drawImage(colNo, rowNo, null, imageData, width, height);
  }

  public void drawImage(int colNo, int rowNo, String uri, float width, float height) throws IOException
  {
    drawImage(colNo, rowNo, uri, null, width, height);
  }
  
  public void drawImage(int colNo, int rowNo, String uri, byte[] imageData, float width, float height) throws IOException
  {
    ImageReader im = new ImageReader();
    boolean ret;
    
    // When both a URI and bytes are given, the URI is loaded and the bytes are ignored.
    if (uri != null)
    {  ret = im.load(uri); }
    else
    { ret = im.load(imageData); }
      
    //Stop if the image could not be loaded
    if (ret == false)
    {
      // A failed load is logged and the image is skipped without using up an image id.
      Logger.log("Failed to load image", 5);
      return;
    }
    byte[] data = im.getBytes();
   
    //Determine file extension
    //Determine content type
    //Convert to PNG if necessary
    String ext;
    // Two format codes are re-encoded to PNG through a converter, code 0 keeps its bytes under a
    // .jpeg extension, and code 2 keeps them as .png; each case registers the extension's content
    // type, and any other code is logged and skipped.
    switch (im.getFormat())
    {
    case 3:
      data = ImageConverter.bmp2png(data);
      ext = ".png";
      mContentTypes.addExtension("png","image/png");
      break;
    case 1:
      data = ImageConverter.gif2png(data);
      ext = ".png";
      mContentTypes.addExtension("png","image/png");
      break;
    case 0:
      ext = ".jpeg";
      mContentTypes.addExtension("jpeg", "image/jpeg");
      break;
    case 2:
      ext = ".png";
      mContentTypes.addExtension("png","image/png");
      break;
    default:
      Logger.log("Unsupported image format.", 5);
      return;
    }

    // For id 3 and a PNG result, the sheet gets "image3.png" and the zip entry is
    // "xl/media/image3.png".
    String imageName = "image"+mNextImageId + ext;
    String entryName = "xl/media/image"+mNextImageId + ext;

    //Add the image to the zip output stream
    ZipEntry imageEntry = new ZipEntry(entryName);
    mOut.putNextEntry(imageEntry);
    mOut.write(data);
    mOut.closeEntry();
    
    // The sheet records the image's anchor cell, size and id; the image bytes are already in the
    // zip by this point.
    mCurSheet.addImage(colNo, rowNo, imageName, mNextImageId, width, height);
    mNextImageId++;
  }

  /******************************************************************************
   * Define a name that can be used in a cell formula.
   * The name refers to the given range on the current sheet.
   ******************************************************************************/
  public void defineName(int startColNo, int startRowNo, int endColNo, int endRowNo, String nameStr)
  {
    // The range points to the current sheet, whose name is quoted so that any name is valid.
    String rangeStr  = "'" + mCurSheet.getSheetName().replace("'", "''") + "'!" + CellRange.absRangeString(startColNo, startRowNo, endColNo,endRowNo);
    // For a sheet named Q1's, the range becomes 'Q1''s'! followed by the absolute range, because
    // each quote inside the sheet name is doubled.
    mWorkbook.defineName(nameStr, rangeStr );
  }
  
  public void setLink(int colNo, int rowNo, String target)
  {
    // The link is stored on the current sheet at the given cell.
    mCurSheet.setLink(colNo, rowNo, target);
  }
}
