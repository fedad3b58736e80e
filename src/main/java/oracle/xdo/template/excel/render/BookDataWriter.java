package oracle.xdo.template.excel.render;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.ConditionalFormat;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Hyperlink;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.render.crosstab.CrosstabData;
import oracle.xdo.template.excel.render.crosstab.CrosstabDataWriter;
import oracle.xdo.template.excel.render.crosstab.CrosstabRowData;
import oracle.xdo.template.excel.render.crosstab.Field;
import oracle.xdo.template.excel.render.crosstab.FieldSection;
import oracle.xdo.template.excel.util.ExcelUtil;
import oracle.xdo.template.excel.util.StyleUtil;

/**
 *
 * BookDataWriter writes XSL-FO Data back to book model objects
 * To add markup to the template file, the following steps should be followed:
 * 1.Obtain XDO Names and their position with current sheet
 * 2.Process XSL-FO data; copy cells range to the template and accumulate range after a group is finished,
 *   write out the range values to the XDO Name object to reset their ranges
 *
 */
public class BookDataWriter
{
  private String mOutputMarkup;
  private boolean mNewsheet;
  private Workbook mTemplate_workbook; //hold the user-input template book model object
  private Workbook mOutput_workbook; //output book model object

  private Sheet mTemplate_sheet;
  private Sheet mOutput_sheet;
  private GroupData mCurGroup;
  private int mCurGrpLevel;
  private int mCurRowIndex;
  private int mCurColIndex;
  private Row mTemplate_row;
  private Row mOutput_row;
  private String mCTName;
  private String mSuperRoot;
  private boolean mIsNewRow;

  //get all transunits
  private Hashtable mUnits;      //<idStr, TransUnit>
  private Hashtable mAllXDONames; //<XDO_?A, Name object>
  private Hashtable mRangeIndexObjTable; // <Name,RangeIndex>
  private Hashtable mRangeIndexNameObjTable; // <range root, RangeIndex>
  private Hashtable mRangeObjHashtable; //<XDO_?A, RangeValue>
  private Hashtable mGrpDesRangeObjHashtable; //<XDO_?A, RangeValue> hashTable for all descendant group & field XDO Name objs
  private Hashtable mGrpChildRangeObjHashtable; //<XDO_?A, RangeValue> hashTable in current group for all child XDO Name objs
  private Hashtable mGrpXDONameHashtable; //<XDO_?A1, XDO_?A> <new, old>
  private Hashtable mOrigXDONamePosHashtable; //<String XDO Names, RangeValue> for all original XDO Name positions, before bursting
  private Vector mGrpFormulaCells; //Vector<FormulaCell>
  private Hashtable mSheetRowMarkHashtable; //<String rowMark, String RowIndex>
  private Hashtable mBurstingHashtable; // <String SrcSheetName : String CurSheetName> a hashtable to note each sheet's bursting

  /**
   * Set by startGroup and consumed by the next startRow, which then keeps the row index.
   */
  private boolean mbResetRow = false;
  /**
   * Set by finishCell and consumed by the next startRow, which then returns the same index.
   */
  private boolean mbSkipRow = false;

  private CrosstabDataWriter mCrosstabWriter = null;

  private ExcelUtil mExcelUtil;
  private StyleUtil mStyleUtil;

  public BookDataWriter(Workbook template_workbook,String outputMarkup,boolean newSheet,Hashtable units) {
      mTemplate_sheet = null;
      mOutput_sheet = null;
      mCurGroup = null;
      mCurGrpLevel = 0;
      mCurRowIndex = -1;
      mCurColIndex = 0;
      mTemplate_row = null;
      mOutput_row = null;
      mCTName = null;
      mIsNewRow = false;

      mOutputMarkup = outputMarkup;
      mNewsheet = newSheet;
      mSheetRowMarkHashtable = new Hashtable(20);
      mAllXDONames = new Hashtable(100);
      mRangeObjHashtable = new Hashtable(100);
      mRangeIndexObjTable = new Hashtable(100);
      mRangeIndexNameObjTable = new Hashtable(100);
      mGrpChildRangeObjHashtable = new Hashtable(20);
      mGrpDesRangeObjHashtable = new Hashtable(20);
      mGrpXDONameHashtable = new Hashtable(100);
      mGrpFormulaCells = new Vector (20);
      mOrigXDONamePosHashtable = new Hashtable(40);
      mBurstingHashtable = new Hashtable(5);

      mUnits = units;
      mExcelUtil = new ExcelUtil();
      mStyleUtil = new StyleUtil();
      mSuperRoot = mExcelUtil.getSuperRootGroupName();
      mTemplate_workbook = template_workbook;
      // the output is always written to a copy of the template
      mOutput_workbook = (Workbook) mTemplate_workbook.clone();
  }

  private void cleanupWorksheet(Sheet sheet) {

    int firstDataRow = sheet.getFirstRowNo();
    int lastDataRow = sheet.getLastRowNo();

    for (int j=firstDataRow; j<=lastDataRow; j++) {

      Row curRow = sheet.getRow(j);

      // delete row only when row is not hidden
      if (curRow != null && !curRow.isHidden()) {
        sheet.deleteRow(j);
      }
    }
  }

  private void cleanupWorkbook(Workbook workbook) {
    Hashtable allSheetsWithXDOName = mExcelUtil.getAllSheetsWithXDOName(workbook);
    int sheetNo = workbook.getNumberOfSheets();

    for (int i=0; i<sheetNo; i++) {
      Sheet sheet = workbook.getSheet(i);
      String sheetName = sheet.getSheetName();
      String status = (String)allSheetsWithXDOName.get(sheetName);
      // Only visible sheets other than XDO_METADATA that getAllSheetsWithXDOName marks "1" lose
      // their data rows.
      if( sheet.getHiddenState()==0 && !(sheetName.equalsIgnoreCase("XDO_METADATA")) && status.equalsIgnoreCase("1")){
        cleanupWorksheet(sheet);
      }
    }
  }

  /**
   * Records every XDO name with its template position, in new-sheet mode too.
   */
  private void registerXDONames(Workbook workbook) {
    Vector names = workbook.getNames();
    int nameCount = names.size();

    for (int i=0; i<nameCount; i++) {
      Name nameObj = (Name) names.elementAt(i);
      String nameName = nameObj.getName();
      String sheetName = nameObj.getSheet().getSheetName();

      if (nameName.startsWith("XDO_?") || nameName.startsWith("XDO_GROUP_?") ||
          nameName.startsWith("XDO_CROSSTAB_?")) {

          // These tables hold template positions before any bursting, and this is the only place
          // that fills them.
          mAllXDONames.put(nameName, nameObj);

          RangeValue rangeObj = new RangeValue(nameName, sheetName);
          int startRow = nameObj.getFirstRowNo();
          int endRow = nameObj.getLastRowNo();
          int startCol = nameObj.getFirstColNo();
          int endCol = nameObj.getLastColNo();

          rangeObj.setPosition(startRow,startCol,endRow,endCol);

          mOrigXDONamePosHashtable.put(nameName, rangeObj);
      }

      if (nameName.startsWith("XDO_CROSSTAB_?")) {
          // The crosstab writer exists only if the workbook has an XDO_CROSSTAB_? name, and every
          // crosstab method below calls it directly. It is built over the template workbook.
          mCrosstabWriter = new CrosstabDataWriter(mTemplate_workbook); // Writer class
       }
    }
  }

  public void setWorkbookContent(WorkbookData bookData) {
      //don't overwrite user inputed markup
      if (mOutputMarkup == null) {
        mOutputMarkup = bookData.getMarkup();
      }
      // The new-sheet flag from the book data always replaces the constructor argument.
      mNewsheet = bookData.getNewsheet();

      registerXDONames(mOutput_workbook);
      if (!mNewsheet) {
          cleanupWorkbook(mOutput_workbook);
      }
  }

  public void finishWorkbook(Object output) throws IOException {
    try {
      // Output must be an OutputStream or a String path; other types fail the cast. An IOException
      // is logged and thrown on, and the workbook is closed in every case.
      if (output instanceof OutputStream) {
        mOutput_workbook.saveAs((OutputStream)output);
      }
      else {
        mOutput_workbook.saveAs((String)output);
      }
    } catch (IOException e) {
      Logger.log(this, e);
      throw e;
    } finally {
      try {
        mOutput_workbook.close();
      } catch (IOException ex) {
        Logger.log(this, ex);
      }
    }
  }

  public void startWorksheet() {
    // Starting at -1 makes the first startRow return row 0.
    mCurRowIndex = -1;
    mbSkipRow = false;
    mSheetRowMarkHashtable.clear();
  }

  private String getUniqueName(Workbook book, String sheetName) {
    Sheet tSheet = book.getSheet(sheetName);
    StringBuffer buffer = new StringBuffer();
    // Appends "1" until the name is free: if "Sales" is taken it tries "Sales1", then "Sales11".
    while (tSheet != null) {
      buffer.append(sheetName);
      //add 1 to the sheetname
      buffer.append("1");
      sheetName = buffer.toString();
      buffer.setLength(0);
      tSheet = book.getSheet(sheetName);
    }
    return sheetName;
  }

  public void setWorksheetContent(WorksheetData sheetData) {
      String srcSheet = sheetData.getSrcSheetName();
      Sheet srcSheetInOutput = mOutput_workbook.getSheet(srcSheet);
      String targetSheet = sheetData.getTargetSheetName();
      mTemplate_sheet = mTemplate_workbook.getSheet(srcSheet);
      // Writes in place only when not in new-sheet mode and the target name equals the source
      // name, ignoring case.
      if (!mNewsheet && targetSheet.equalsIgnoreCase(srcSheet)) {
        mOutput_sheet = srcSheetInOutput;
      }
      else {
        boolean hasSrc = mBurstingHashtable.containsKey(srcSheet);
        //make sure the target sheet name is not used yet
        targetSheet = getUniqueName(mOutput_workbook, targetSheet);

        if (!hasSrc) {
          // For the first sheet from this source, new-sheet mode copies the source and hides it.
          // Otherwise the source itself is renamed and written.
          if (mNewsheet) {
              mOutput_sheet = mOutput_workbook.copySheet(srcSheetInOutput,srcSheet,targetSheet);
              mExcelUtil.copyColumnWidth(mTemplate_sheet, mOutput_sheet);
              cleanupWorksheet(mOutput_sheet);
              //hide the source sheet
              srcSheetInOutput.setHiddenState(1);
          }
          else {
              mOutput_sheet = srcSheetInOutput;
              mOutput_sheet.setSheetName(targetSheet);
          }

        }
        else {
          //use the last bursted sheet
          String lastSheet = (String) mBurstingHashtable.get(srcSheet);
          mOutput_sheet = mOutput_workbook.copySheet(mOutput_workbook.getSheet(lastSheet),lastSheet,targetSheet);
          mExcelUtil.copyColumnWidth(mTemplate_sheet, mOutput_sheet);
          cleanupWorksheet(mOutput_sheet);
        }
      }
      // Records the latest output sheet per source for the next burst.
      mBurstingHashtable.put(srcSheet,targetSheet);

      if (mCrosstabWriter != null)
         mCrosstabWriter.setWorksheetContent(mTemplate_sheet,mOutput_sheet);
  }

  public void startGroup(GroupData group) {
      mCurGroup = group;
      // Formula cells, child ranges and name mappings are kept per group. Only a level-1 group
      // clears the descendant ranges.
      mGrpFormulaCells.removeAllElements();
      mGrpChildRangeObjHashtable.clear();
      mGrpXDONameHashtable.clear();
      mCurGrpLevel = mCurGroup.getGroupLevel();
      if(mCurGrpLevel==1)
        mGrpDesRangeObjHashtable.clear();
      int seq = mCurGroup.getSeq();
      // Makes the next startRow keep the current row index instead of advancing it.
      if(seq>=1)
        mbResetRow = true;

      if (mOutputMarkup!=null  && mOutputMarkup.equalsIgnoreCase("true")) {
          // Applies only with markup "true" and to the second and later groups. It reads the
          // template position that cleanupWorkbook recorded before any bursting.
          if ((seq > 1) && (mCurGrpLevel >= 1)) {
            RangeValue OrigRangeObj = (RangeValue) mOrigXDONamePosHashtable.get(group.getName());
            int[] origPos = OrigRangeObj.getPosition();
            // align each subsequent group below the current row
            int startRow = mCurRowIndex + 1;
            // The group keeps its original height and column span but starts on the row after the
            // current one. Example: original rows 4 to 6 with current row 9 give start 10 and end
            // 6 + (10 - 4) = 12.
            int endRow = origPos[2] + ((mCurRowIndex + 1) - (origPos[0]));
            mCurGroup.setPosition(startRow, origPos[1], endRow, origPos[3]);    //reset group start row position to the current row position
          }
      }
      mCurGroup.resetColRange(mCurGroup.getEndCell());

      // For repeating label , checks whether row mark exists and reposition row index
      int rowMark = mCurGroup.getRowMark();
      // For repeating labels, the first group with a given row mark records the current row index
      // for the sheet. Later groups with the same mark move the row index back to it, and the
      // table is cleared per worksheet.
      if (rowMark > 0) {
        String rowMarkStr = String.valueOf(rowMark);
        String rowIndexStr = String.valueOf(mCurRowIndex);
        boolean bRowMarkExisted = mSheetRowMarkHashtable.containsKey(rowMarkStr);

        if (!bRowMarkExisted) {
          // if the row mark does not exists, put the row mark index in sheetRowMarkHashtable
          mSheetRowMarkHashtable.put(rowMarkStr, rowIndexStr);
        }
        else {
          String newRowIndexStr = (String) mSheetRowMarkHashtable.get(rowMarkStr);
          mCurRowIndex = Integer.parseInt(newRowIndexStr);
        }
      }
  }

  public void finishGroup(GroupData group) {
      String groupName = group.getName();
      Object parentObj = group.getParent();
      mCurGrpLevel = group.getGroupLevel();

      int[] curPos = group.getPosition();
      if (parentObj instanceof GroupData) {
          GroupData parentGrp = (GroupData) parentObj;
          int[] parentPos = parentGrp.getPosition();
          mExcelUtil.acumulateArea(parentPos, curPos);
      }

      createRangeValueObj(groupName, curPos[0], curPos[1], curPos[2], curPos[3]);

      // Level 1 writes names for every descendant range collected since the level-1 group started.
      // Deeper levels write only the ranges recorded since their own startGroup.
      if (mCurGrpLevel == 1) {
          createRangeNames(mGrpDesRangeObjHashtable);
      } else if (mCurGrpLevel > 1) {
          createRangeNames(mGrpChildRangeObjHashtable);
      }
      // Must run after createRangeNames, because the new Name objects it looks up are put into
      // mAllXDONames there.
      remapFormulaCells();
  }

  /*
   * it is to remap the formula in its parent group's template cells into the current group's cells
   */
  private void remapFormulaCells() {
    if (mCurGrpLevel > 0) {
      // Loop through all the FormulaCell objects of the accumulated range and update the formulas with its new name
      int formulaCellSize = mGrpFormulaCells.size();

      // oldNames and newNames are filled in the same loop, so each index pairs an old Name with
      // its replacement. The pairs follow Hashtable order.
      Vector oldNames = new Vector();
      Vector newNames = new Vector();
      // compose oldNames and newName in <Name> format
      Enumeration keys = mGrpXDONameHashtable.keys();
      while (keys.hasMoreElements()) {
        String newName = (String) keys.nextElement();
        String oldName = (String) mGrpXDONameHashtable.get(newName);
        Name oldNameObj = (Name) mAllXDONames.get(oldName);
        Name newNameObj = (Name) mAllXDONames.get(newName);

        oldNames.addElement(oldNameObj);
        newNames.addElement(newNameObj);
      }

      for (int i = 0; i < formulaCellSize; i++) {
        FormulaCell fCell = (FormulaCell) mGrpFormulaCells.elementAt(i);

        Row row = mOutput_sheet.getRow(fCell.getRow());
        Cell cell = row.getCell(fCell.getCol());
        Formula formula = cell.getFormula();
        formula.changeNames(oldNames, newNames);

        cell.setFormula(formula);
      }
    }
  }

   private void createRangeNames(Hashtable objHashtable){
    // Only null or "false" turns markup off here. Any other value creates names, while startGroup
    // realigns groups only for "true".
    if (mOutputMarkup == null || mOutputMarkup.equalsIgnoreCase("false")) {
      // markup is off: the XDO name objects are not regenerated
    }
    else{
    Enumeration keys = objHashtable.keys();

    while (keys.hasMoreElements()) {
      String rangeObjName = (String)keys.nextElement();
      RangeValue rangeVal = (RangeValue)objHashtable.get(rangeObjName);
      String rangeObjRoot = rangeVal.getRangeRoot();

      // Ranges under the super root group get no Name object.
      if (rangeObjRoot.equalsIgnoreCase(mSuperRoot)) {
        continue;
      }
      String rangeStr = rangeVal.getRangeString();

      Name nameObj = (Name)mAllXDONames.get(rangeObjName);
      if (nameObj == null) {
        // This counter is separate from the one in createRangeValueObj and is incremented before
        // it is read, so generated Names are the range root followed by 1, 2 and so on. The Name
        // is stored under the range key, not under its generated name.
        RangeIndex rangeIndexObj = getRangeIndexObj(rangeObjRoot,mRangeIndexNameObjTable);
        rangeIndexObj.increaseRangeIndex();
        int seq = rangeIndexObj.getRangeIndex();
        StringBuffer buffer = new StringBuffer();
        buffer.append(rangeObjRoot);
        buffer.append(seq);
        String objSeq = buffer.toString();
        nameObj = mOutput_workbook.createName(objSeq);
        mAllXDONames.put(rangeObjName, nameObj);
      }

      nameObj.setRangeString(rangeStr);
    }//while
    }//else
    }

  public int startRow(){

    // A skipped row returns the same index once and does not mark a new row. A pending mbResetRow
    // stays set for the following call.
    if (mbSkipRow) {
      mbSkipRow = false;
      return mCurRowIndex;
    } else if (!mbResetRow) {
      mCurRowIndex++;
    }
    else {
      mbResetRow = false;
    }

    mIsNewRow = true;

    return mCurRowIndex;
  }

  public void finishRow() {
    // A skipped row loses the cells written for it, whether or not the next row takes its index,
    // and its formula cells are not remapped.
    if (mbSkipRow) {
      mOutput_sheet.deleteRow(mCurRowIndex);
      for (int i = mGrpFormulaCells.size() - 1; i >= 0; i--) {
        if (((FormulaCell) mGrpFormulaCells.elementAt(i)).getRow() == mCurRowIndex)
          mGrpFormulaCells.removeElementAt(i);
      }
    }
    mOutput_row = null;
    mTemplate_row = null;
  }

  public void finishCell(CellData cellData) {
    int colIndex = cellData.getIndex();


    // no column index, nothing to do
    if (colIndex <0 ) return;

    SkipRowData skipRow = cellData.getCurrentSkipRow();
    // A skip-row value of 1 writes nothing for this cell and makes the next startRow reuse the row
    // index.
    if (skipRow != null && skipRow.getValue() == 1) {
      mbSkipRow = true;
    }
    else {
      String copyStr = cellData.getCopy();
      String idStr = cellData.getId();

      String fieldStr = cellData.getField();
      String styleStr = cellData.getStyle();

      String value = cellData.getValue();

      int rowMark = cellData.getRowMark(); //for repeating label support
      String idText = null;
      //If mUnits is not null, that means localization has to be done.
      if (mUnits != null) {
        TransUnit unit = null;
        Enumeration ens = mUnits.keys();
        while (ens.hasMoreElements()) {
          String id = (String) ens.nextElement();
          unit =  (TransUnit) mUnits.get(id);
          idText = unit.getTargetValue();
        }

        if (idStr != null) {
          unit = (TransUnit) mUnits.get(idStr);
          idText = unit.getTargetValue();
          // Without a target text the cell falls through to a plain copy of the template value.
          if (idText == null) {
            // it won't be null case, but just in case.
            idStr = null;
          }
        }
      }

      // The row mark redirects only this cell; the previous row index is restored at the end.
      int mPreRowIndex = mCurRowIndex;
      if (rowMark > 0) {
          String rowMarkStr = String.valueOf(rowMark);
          boolean bRowMarkExisted = mSheetRowMarkHashtable.containsKey(rowMarkStr);
          if (bRowMarkExisted) {
            String newRowIndexStr = (String) mSheetRowMarkHashtable.get(rowMarkStr);
            mCurRowIndex = Integer.parseInt(newRowIndexStr);
          }
      }

      LinkData linkData = cellData.getCurrentLink();

      Hashtable overrideStyles = cellData.getOverrideStyles();

      if (idStr != null && copyStr != null) {
        if (idText != null) {
          //copy user supplied string
          copyCell(overrideStyles,linkData,copyStr,idText,colIndex,value,0);
        }
        else {
          copyCell(overrideStyles,linkData,copyStr,copyStr,colIndex,value,1);
        }
      } //copy cell
      else if (idStr == null && copyStr != null) {
        //copy even if TransUnit is not provided
        copyCell(overrideStyles,linkData,copyStr,copyStr,colIndex,value,1);
      } else if (fieldStr != null && styleStr != null) {
        // A field cell also records a one-cell range at the current row and column under its XDO
        // name.
        copyCell(overrideStyles,linkData,styleStr,fieldStr,colIndex,value,2);
        createRangeValueObj(fieldStr, mCurRowIndex, colIndex, mCurRowIndex, colIndex);
      }
      if (rowMark > 0) {
        mCurRowIndex = mPreRowIndex;
      }
    }
  }

  private void copyCell(Hashtable overrideStyles,
                        LinkData link,
                        String styleStr,
                        String srcStr,
                        int colIndex,
                        String value,
                        int action) {
    // styleStr is a template cell reference of the form R<row>C<col>, one-based, with R before C
    // and only digits after each letter. "R3C2" gives template row 2 and column 1; any other shape
    // throws from substring or parseInt.
    int rIndex = styleStr.indexOf('R');
    int cIndex = styleStr.indexOf('C');
    String rStr = styleStr.substring(rIndex + 1, cIndex);
    String cStr = styleStr.substring(cIndex + 1);

    int rowNo = Integer.parseInt(rStr) - 1;
    int colNo = Integer.parseInt(cStr) - 1;

    // The template row is fetched for the first cell of an output row and reused until finishRow
    // clears it. Every cell in one output row therefore takes its template row from the first
    // cell's reference.
    if (mTemplate_row == null) {
      mTemplate_row = mExcelUtil.getRowInSheet(mTemplate_sheet, rowNo); //get template row
    }
    if (mOutput_row == null) {
       mOutput_row = mExcelUtil.getRowInSheet(mOutput_sheet, mCurRowIndex);
       // mIsNewRow is true only for the first cell written after startRow or startDataRow, so the
       // height is copied once per row.
       if (mIsNewRow) {
          // copy the row height from the template row
          float height = mTemplate_row.getHeight();
          mOutput_row.setHeight(height);
      }
    }

    //get current output row Cell
    Cell output_cell = mExcelUtil.getColInRow(mOutput_row,colIndex);
    // get template cell
    Cell template_cell = mExcelUtil.getColInRow(mTemplate_row,colNo);

    int cellType = template_cell.getType();
    output_cell.setType(cellType);
    output_cell.setStyle(template_cell.getStyle());

    String srcText = null;
    // Action 0 writes the translated text and 2 writes the data value. Action 1 leaves srcText
    // null and copies the template cell's own value.
    if (action == 0) {
      srcText = srcStr;
    }
    else if (action == 2) {
      srcText = value;
    }

    boolean hasData = false;
    // hasData gates the override styles and hyperlinks below. Boolean cells, and type 3 cells
    // without text, never set it, so they get neither.
    switch (cellType) {
      //number
      case 0:
        if (action == 0 || action == 2) {
          if (srcText == null) {
            hasData = true;
            // A null value in a numeric template cell becomes an empty string while the cell type
            // stays 0.
            output_cell.setStringValue("");
          }
          else {
            hasData = true;
            // Non-numeric text in a numeric cell switches the output cell to the string type
            // instead of failing.
            if (ExcelUtil.isNumeric(srcText)) {
              output_cell.setNumericValue(Double.valueOf(srcText).doubleValue());
            }
            else {
              //not numeric, store as string
              output_cell.setType(1);
              output_cell.setStringValue(srcText);
            }
          }
        }
        else {
          hasData = true;
          output_cell.setNumericValue(template_cell.getNumericValue());
        }
        break;
        // string
      case 1:
        hasData = true;
        if (action == 0 || action == 2) {
          output_cell.setStringValue(srcText);
        }
        else {
          output_cell.setStringValue(template_cell.getStringValue());
        }
        break;
        // formula
      case 2:
        hasData = true;

        // The formula is always copied from the template whatever the action. It is recorded so
        // finishGroup can rename the XDO names it refers to.
        Formula cellValue = mExcelUtil.copyFormula(template_cell, rowNo,
          mCurRowIndex);
        output_cell.setFormula(cellValue);

        // store the formula cell into Vector in order to changeNames at finishGroup()
        FormulaCell currentCell = new FormulaCell(mCurRowIndex, colIndex);
        mGrpFormulaCells.addElement(currentCell);
        break;

      case 3:
        if (action == 0 || action == 2) {
          if (srcText != null) {
            hasData = true;
              if (ExcelUtil.isNumeric(srcText)) {
                output_cell.setType(0);
                output_cell.setNumericValue(Double.valueOf(srcText).doubleValue());
              } else {
                //otherwise store as string
                output_cell.setType(1);
                output_cell.setStringValue(srcText);
              }
          }
        }
        break;
        // boolean
      case 4:
        if (action == 0 || action == 2) {
          // Boolean.parseBoolean returns false for null and for any text other than "true" in any
          // case.
          output_cell.setBooleanValue(Boolean.parseBoolean(srcText));
        }
        else {
          output_cell.setBooleanValue(template_cell.getBooleanValue());
        }
        break;
      default:
    }

    if (hasData) {
      if (overrideStyles != null && overrideStyles.size() != 0) {
        CellStyle s = output_cell.getStyle();
        Enumeration it = overrideStyles.keys();
        while (it.hasMoreElements()) {
          String styleType = (String)it.nextElement();
          String styleValue = (String)overrideStyles.get(styleType);
          mStyleUtil.setOverrideStyle(s,styleType, styleValue);
        }
        output_cell.setStyle(s);
      }
    }
    if (link != null) {
      String linkValue = link.getValue();
      String linkStyle = link.getStyle();

      if (hasData && linkValue != null) {
        Hyperlink hl = output_cell.createHyperlink();
        hl.setURL(linkValue);
        CellStyle s = output_cell.getStyle();
        Font f = s.getFont();
        mStyleUtil.setFontStyle(f,StyleUtil.mFontTypes[0],linkStyle);
        s.setFont(f);
        output_cell.setStyle(s);
      }

    }

      // Conditional format and spans are copied even when no value was written.
      ConditionalFormat f = template_cell.getConditionalFormat();
      if (f != null) {
        output_cell.setConditionalFormat(f);
      }

      output_cell.setColumnSpan(template_cell.getColumnSpan());
      output_cell.setRowSpan(template_cell.getRowSpan());
    mIsNewRow = false;
  }

  private void createRangeValueObj(String name, int startRow, int startCol, int endRow, int endCol) {
      if (mOutputMarkup == null || mOutputMarkup.equalsIgnoreCase("false")) {
          // markup is off: the XDO name objects are not regenerated
      }
    else{
        // The counter is read before it is incremented, so the first range for a name keeps the
        // bare name and later ones get 1, 2 and so on: "XDO_?A", "XDO_?A1", "XDO_?A2". The bare
        // name matches the template Name, which is then updated rather than created.
        RangeIndex rangeIndexObj = getRangeIndexObj(name, mRangeIndexObjTable);
        int seq = rangeIndexObj.getRangeIndex();
        rangeIndexObj.increaseRangeIndex();
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        if (seq > 0) {
            buffer.append(seq);
        }
        String objSeq = buffer.toString();
        // record the unique XDO name and the corresponding group name in hashtable : <XDO Name, XDO Root>
        // use this hashtable to retrieve the corresponding xdoName root for key in mGrpChildRangeObjHashtable
        mGrpXDONameHashtable.put(objSeq, name);
        buffer.setLength(0);

        RangeValue rangeObj = getRangeValueObj(objSeq);
        rangeObj.setPosition(startRow, startCol, endRow, endCol);

        if (mCurGrpLevel > 0) {
            // only when mCurGrpLevel >0 , it will make sense to accumulate the range of child XDO Names
            // mGrpChildRangeObjHashtable<objSeq, rangeObj>
            mGrpChildRangeObjHashtable.put(objSeq, rangeObj);
        }
        //child XDO Names are also in the mGrpDesRangeObjHashtable for generating name objects in the group end
        mGrpDesRangeObjHashtable.put(objSeq, rangeObj);
    }
  }

    private RangeIndex getRangeIndexObj(String rangeObjName , Hashtable rangeIdxTable ) {
        RangeIndex rangeIndex = (RangeIndex) rangeIdxTable.get(rangeObjName);
        if (rangeIndex == null) {
          rangeIndex = new RangeIndex(rangeObjName);
          rangeIdxTable.put(rangeObjName, rangeIndex);
        }
        return rangeIndex;
  }

  private RangeValue getRangeValueObj(String rangeObjName) {
    RangeValue rangeVal = (RangeValue) mRangeObjHashtable.get(rangeObjName);
      if (rangeVal == null) {
        // A RangeValue keeps the sheet where it was first created and is reused for the same key
        // afterwards.
        rangeVal = new RangeValue(rangeObjName,mOutput_sheet.getSheetName());
        mRangeObjHashtable.put(rangeObjName, rangeVal);
     }
    return rangeVal;
  }

  public void startCrosstabData(CrosstabData ctData) {
    mCTName = mCrosstabWriter.startCrosstabData(ctData,mCurRowIndex,mCurColIndex);
  }

  public void finishCrosstabData() {
    // the CT names are generated only after the whole CT is finished.
    Hashtable ctNameHashtable = mCrosstabWriter.finishCrosstabData();
    RangeValue ctRange = (RangeValue)ctNameHashtable.get(mCTName);
    int[] pos = ctRange.getPosition();
    // Moves the cursor to the crosstab's end row and column so that later output follows it.
    mCurRowIndex = pos[2];
    mCurColIndex = pos[3];
    createRangeNames(ctNameHashtable);
  }

  public void startFieldSection(FieldSection fldSection) {
     mCrosstabWriter.startFieldSection(fldSection);
  }

  public void finishField(String axis, Field field) {
     mCrosstabWriter.finishField(axis, field);
  }

  public void startDataRow() {
    // Marks the row as new before the crosstab writer starts it.
    mIsNewRow = true;
    mCrosstabWriter.startDataRow(mIsNewRow);
  }

  public void finishDataRow(CrosstabRowData dataRow) {
    mCrosstabWriter.finishDataRow(dataRow);
  }
}
