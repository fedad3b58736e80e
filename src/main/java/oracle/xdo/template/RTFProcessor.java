package oracle.xdo.template;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.common.RTFTemplateObjectFactory;
import oracle.xdo.template.rtf.common.RTFTemplateParagraph;
import oracle.xdo.template.rtf.common.RTFTemplateTable;
import oracle.xdo.template.rtf.common.RTFTemplateTableRow;
import oracle.xdo.template.rtf.field.RTFFieldResult;
import oracle.xdo.template.rtf.group.RTFDocVarGroup;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.img.RTFImage;

import org.w3c.dom.Document;

/**
 * Turns an RTF template into an XSL-FO stylesheet.  The template is read as RTF (groups, control
 * words, \'hh and \\uN text): its paragraphs and tables are built with the rtf template objects,
 * its xdo document variables are read through RTFDocVarGroup, and the template commands written
 * in its text between &lt;? and ?&gt; become XSL elements (see FOTemplate).  With XLIFF
 * extraction on, the static texts are written as XLIFF trans-units as well.
 * <pre>
 *   RTFProcessor p = new RTFProcessor("t.rtf");
 *   p.setOutput("t.xsl");
 *   p.process();
 * </pre>
 */
public class RTFProcessor implements RTFGroupProvider
{
  // destinations of the groups
  private static final int DEST_TEXT = 0;
  private static final int DEST_SKIP = 1;
  private static final int DEST_DOCVAR = 2;
  private static final int DEST_FLDINST = 3;
  private static final int DEST_FLDRSLT = 4;
  private static final int DEST_FFTEXT = 5;
  private static final int DEST_PICT = 6;

  /** Stands for a picture in the text of a paragraph. */
  public static final char IMAGE_MARK = '\uFFFC';

  private static final Pattern HEADER_KEYWORD = Pattern.compile("\\$Header[^$\\\\{}]*\\$");

  private String mInputPath;
  private InputStream mInput;
  private OutputStream mOutput;
  private String mOutputPath;
  private String mXLIFFOutput;
  private boolean mExtractXLIFF = false;
  private Properties mConfig = new Properties();

  // reader state
  private String mRtf;
  private int mPos;
  private State mState;
  private Vector mStack;
  private Charset mCodePage;
  private ByteArrayOutputStream mPendingBytes = new ByteArrayOutputStream();
  private int mSkipChars;
  private FOTemplate mTemplate;
  private RTFTemplateParagraph mParagraph;
  private String mAlign;
  private boolean mIntbl;
  private RTFTemplateTable mTable;
  private boolean mRowOpen;
  private Vector mRowDefs;
  private Vector mCellx;
  private Vector mCellBorder;
  private String mNextCellBorder = "";
  private Vector mImages;
  private RTFDocVarGroup mDocVars;
  private RTFFieldResult mFieldResult;
  private StringBuffer mFormFieldText;
  private int mFieldDepth;
  private StringBuffer mPictHex;
  private String mPictType;
  private int mPictWidth;
  private int mPictHeight;
  private float[] mPage = { 12240, 15840, 1800, 1800, 1440, 1440 };

  /** The state a group keeps: it is copied when a group starts and dropped when it ends. */
  private static final class State implements Cloneable
  {
    int mDest = DEST_TEXT;
    int mUc = 1;
    boolean mStar;
    boolean mFieldStart;

    State copy()
    {
      try
      {
        State s = (State) clone();
        s.mStar = false;
        s.mFieldStart = false;
        return s;
      }
      catch (CloneNotSupportedException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * @param rtf path of the RTF template.
   */
  public RTFProcessor(String rtf)
  {
    mInputPath = rtf;
  }

  /**
   * @param rtf the RTF template; it is read by process().
   */
  public RTFProcessor(InputStream rtf)
  {
    mInput = rtf;
  }

  public void setOutput(OutputStream out)
  {
    mOutput = out;
    mOutputPath = null;
  }

  public void setOutput(String path)
  {
    mOutputPath = path;
    mOutput = null;
  }

  public void setConfig(Properties config)
  {
    if (config != null)
      mConfig = config;
  }

  /**
   * @param configFile configuration file read by PropertyManager.
   */
  public void setConfig(String configFile)
  {
    setConfig(new PropertyManager(configFile).getRuntimeProperties());
  }

  public void setXLIFFOutput(String path)
  {
    mXLIFFOutput = path;
  }

  public void setExtractXLIFF(boolean extract)
  {
    mExtractXLIFF = extract;
  }

  /**
   * Reads the template and writes the XSL-FO stylesheet to the output, when one is set, and the
   * XLIFF document when XLIFF extraction is on and an XLIFF output is set.
   *
   * @return the XSL-FO stylesheet.
   */
  public Document process() throws XDOException
  {
    long t1 = System.currentTimeMillis();
    try
    {
      byte[] data = readInput();
      parse(new String(data, "ISO-8859-1"));
      Document xsl = mTemplate.createStylesheet();
      if (mOutput != null)
        FOTemplate.print(xsl, mOutput);
      else if (mOutputPath != null)
      {
        OutputStream out = new FileOutputStream(mOutputPath);
        try
        {
          FOTemplate.print(xsl, out);
        }
        finally
        {
          out.close();
        }
      }
      if (mExtractXLIFF && mXLIFFOutput != null)
      {
        Matcher m = HEADER_KEYWORD.matcher(mRtf);
        String original = mInputPath != null ? new java.io.File(mInputPath).getName() : "template.rtf";
        Document xliff = mTemplate.createXLIFF(original, m.find() ? m.group() : null,
                                               mConfig.getProperty("xliff-source-language", "en-US"));
        OutputStream out = new FileOutputStream(mXLIFFOutput);
        try
        {
          FOTemplate.print(xliff, out);
        }
        finally
        {
          out.close();
        }
      }
      Logger.log(this, "process() took [" + (System.currentTimeMillis() - t1) + " msecs]", 2);
      return xsl;
    }
    catch (XDOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      Logger.log(e);
      throw new XDOException(e);
    }
  }

  private byte[] readInput() throws IOException
  {
    InputStream in = mInput;
    if (in == null)
      in = new FileInputStream(mInputPath);
    try
    {
      return in.readAllBytes();
    }
    finally
    {
      if (mInput == null)
        in.close();
    }
  }

  // ------------------------------------------------------------------ reader

  private void parse(String rtf) throws XDOException
  {
    if (!rtf.startsWith("{\\rtf"))
      throw new XDOException("The template is not an RTF document (it does not start with {\\rtf).");
    mRtf = rtf;
    mPos = 0;
    mState = new State();
    mStack = new Vector();
    mCodePage = Charset.forName("windows-1252");
    mTemplate = new FOTemplate();
    mParagraph = RTFTemplateObjectFactory.newParagraphInstance(this);
    mAlign = null;
    mImages = new Vector();
    mDocVars = new RTFDocVarGroup();
    mRowDefs = new Vector();
    mCellx = new Vector();
    mCellBorder = new Vector();
    int n = rtf.length();
    while (mPos < n)
    {
      char c = rtf.charAt(mPos++);
      if (c == '{')
      {
        flushBytes();
        mStack.addElement(mState);
        mState = mState.copy();
        if (mState.mDest == DEST_DOCVAR)
          mDocVars.begingroup();
      }
      else if (c == '}')
      {
        flushBytes();
        endGroup();
      }
      else if (c == '\\')
        readControl();
      else if (c != '\r' && c != '\n')
        text(c);
    }
    flushBytes();
    endParagraph(false);
    endTable();
    mTemplate.setPage(mPage[0], mPage[1], mPage[2], mPage[3], mPage[4], mPage[5]);
    if (mDocVars.getDocVars().size() > 0)
      mTemplate.setDocVars(mDocVars.generateDocVarProperties());
  }

  private void endGroup()
  {
    if (mStack.isEmpty())
      return;
    State ended = mState;
    mState = (State) mStack.remove(mStack.size() - 1);
    if (ended.mDest == DEST_DOCVAR && mState.mDest == DEST_DOCVAR)
      mDocVars.endgroup();
    if (ended.mDest == DEST_PICT && mState.mDest != DEST_PICT)
      endPicture();
    if (ended.mFieldStart)
      endField();
  }

  private void readControl()
  {
    int n = mRtf.length();
    if (mPos >= n)
      return;
    char c = mRtf.charAt(mPos);
    if (!isLetter(c))
    {
      mPos++;
      if (c == '\'')
      {
        int b = Integer.parseInt(mRtf.substring(mPos, Math.min(mPos + 2, n)), 16);
        mPos += 2;
        if (mSkipChars > 0)
          mSkipChars--;
        else if (mState.mDest != DEST_SKIP)
          mPendingBytes.write(b);
        return;
      }
      flushBytes();
      if (c == '*')
        mState.mStar = true;
      else if (c == '\\' || c == '{' || c == '}')
        text(c);
      else if (c == '~')
        text('\u00A0');
      else if (c == '_')
        text('\u2011');
      else if (c == '\r' || c == '\n')
        keyword("par", false, 0);
      return;
    }
    int start = mPos;
    while (mPos < n && isLetter(mRtf.charAt(mPos)))
      mPos++;
    String word = mRtf.substring(start, mPos);
    boolean hasParam = false;
    int param = 0;
    int pstart = mPos;
    if (mPos < n && (mRtf.charAt(mPos) == '-' || Character.isDigit(mRtf.charAt(mPos))))
    {
      mPos++;
      while (mPos < n && Character.isDigit(mRtf.charAt(mPos)))
        mPos++;
      try
      {
        param = Integer.parseInt(mRtf.substring(pstart, mPos));
        hasParam = true;
      }
      catch (NumberFormatException e)
      {
        param = 0;
      }
    }
    if (mPos < n && mRtf.charAt(mPos) == ' ')
      mPos++;
    if (word.equals("bin") && hasParam)
    {
      mPos += param;
      return;
    }
    flushBytes();
    keyword(word, hasParam, param);
  }

  private static boolean isLetter(char c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  private void keyword(String word, boolean hasParam, int param)
  {
    int dest = mState.mDest;
    if (dest == DEST_SKIP)
      return;
    if (word.equals("u") && hasParam)
    {
      if (dest != DEST_PICT)
        textString(String.valueOf((char) (param < 0 ? param + 65536 : param)));
      mSkipChars = mState.mUc;
      return;
    }
    if (word.equals("uc"))
    {
      mState.mUc = param;
      return;
    }
    if (dest == DEST_DOCVAR)
    {
      if (hasParam)
        mDocVars.handleKeyword(word, param);
      else
        mDocVars.handleKeyword(word);
      return;
    }
    if (dest == DEST_PICT)
    {
      if (mState.mStar)
      {
        mState.mDest = DEST_SKIP;
        return;
      }
      picture(word, param);
      return;
    }
    if (word.equals("docvar") && mState.mStar)
    {
      mState.mDest = DEST_DOCVAR;
      return;
    }
    if (word.equals("field"))
    {
      mState.mFieldStart = true;
      mFieldDepth++;
      if (mFieldDepth == 1)
      {
        mFieldResult = new RTFFieldResult();
        mFormFieldText = new StringBuffer();
      }
      return;
    }
    if (word.equals("fldinst"))
    {
      mState.mDest = DEST_FLDINST;
      return;
    }
    if (word.equals("fldrslt"))
    {
      mState.mDest = DEST_FLDRSLT;
      return;
    }
    if (dest == DEST_FLDINST)
    {
      // the text a form field shows as help holds the template command of the field
      if (word.equals("ffhelptext") || word.equals("ffstattext") || word.equals("ffdeftext"))
      {
        mState.mDest = DEST_FFTEXT;
        if (mFormFieldText.length() > 0)
          mFormFieldText.append('\u0000');
      }
      else if (word.equals("datafield"))
        mState.mDest = DEST_SKIP;
      return;
    }
    if (word.equals("pict"))
    {
      mState.mDest = DEST_PICT;
      mPictHex = new StringBuffer();
      mPictType = null;
      mPictWidth = 0;
      mPictHeight = 0;
      return;
    }
    if (word.equals("shppict"))
      return;
    if (mState.mStar || isSkippedDestination(word))
    {
      mState.mDest = DEST_SKIP;
      return;
    }
    if (hasParam && setPage(word, param))
      return;
    if (word.equals("ansicpg"))
    {
      try
      {
        mCodePage = Charset.forName("windows-" + param);
      }
      catch (Exception e)
      {
        Logger.log(this, "Unknown code page " + param, 4);
      }
    }
    else if (word.equals("par") || word.equals("sect") || word.equals("page"))
      endParagraph(true);
    else if (word.equals("pard"))
    {
      mIntbl = false;
      mAlign = null;
    }
    else if (word.equals("intbl"))
      mIntbl = true;
    else if (word.equals("qc"))
      mAlign = "center";
    else if (word.equals("qr"))
      mAlign = "end";
    else if (word.equals("qj"))
      mAlign = "justify";
    else if (word.equals("ql"))
      mAlign = null;
    else if (word.equals("trowd"))
      rowDefinition();
    else if (word.equals("cellx"))
    {
      mCellx.addElement(Integer.valueOf(param));
      mCellBorder.addElement(mNextCellBorder);
      mNextCellBorder = "";
    }
    else if (word.startsWith("clbrdr") && word.length() == 7)
      mNextCellBorder += word.charAt(6);
    else if (word.equals("cell"))
      endCell();
    else if (word.equals("row"))
      endRow();
    else if (word.equals("tab") || word.equals("line") || word.equals("nestcell"))
      textString(" ");
    else if (word.equals("ldblquote") || word.equals("rdblquote"))
      textString("\"");
    else if (word.equals("endash"))
      textString("\u2013");
    else if (word.equals("emdash"))
      textString("\u2014");
    else if (word.equals("bullet"))
      textString("\u2022");
    else if (dest == DEST_TEXT)
      mParagraph.parseKeyword(word);
    else if (dest == DEST_FLDRSLT && (word.equals("lquote") || word.equals("rquote")))
      textString("'");
  }

  private static boolean isSkippedDestination(String word)
  {
    return word.equals("fonttbl") || word.equals("colortbl") || word.equals("stylesheet")
      || word.equals("info") || (word.startsWith("header") && !word.equals("headery"))
      || (word.startsWith("footer") && !word.equals("footery"))
      || word.equals("listtable") || word.equals("listoverridetable") || word.equals("nonshppict")
      || word.equals("footnote") || word.equals("annotation") || word.equals("object")
      || word.equals("shpinst") || word.equals("rsidtbl") || word.equals("revtbl");
  }

  private boolean setPage(String word, int param)
  {
    String[] names = { "paperw", "paperh", "margl", "margr", "margt", "margb" };
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].equals(word))
      {
        mPage[i] = param;
        return true;
      }
    }
    return false;
  }

  private void text(char c)
  {
    if (mState.mDest == DEST_PICT)
    {
      if (Character.digit(c, 16) >= 0)
        mPictHex.append(c);
      return;
    }
    if (mSkipChars > 0)
    {
      mSkipChars--;
      return;
    }
    flushBytes();
    textString(String.valueOf(c));
  }

  private void flushBytes()
  {
    if (mPendingBytes.size() == 0)
      return;
    String s = new String(mPendingBytes.toByteArray(), mCodePage);
    mPendingBytes.reset();
    textString(s);
  }

  private void textString(String s)
  {
    switch (mState.mDest)
    {
      case DEST_TEXT:
        mParagraph.parseText(s);
        break;
      case DEST_DOCVAR:
        mDocVars.handleText(s);
        break;
      case DEST_FLDRSLT:
        if (mFieldResult != null)
          mFieldResult.addText(s);
        break;
      case DEST_FFTEXT:
        mFormFieldText.append(s);
        break;
      default:
        break;
    }
  }

  /**
   * The result of a field goes to the paragraph; a form field whose help text holds a template
   * command gives that command instead.
   */
  private void endField()
  {
    mFieldDepth--;
    if (mFieldDepth > 0)
      return;
    mFieldResult.end();
    String command = null;
    String[] texts = mFormFieldText.toString().split("\u0000");
    for (int i = 0; i < texts.length && command == null; i++)
      if (texts[i].trim().startsWith("<?"))
        command = texts[i].trim();
    if (command != null)
      mParagraph.parseText(command);
    else
    {
      Vector lines = mFieldResult.getFormerLines();
      for (int i = 0; i < lines.size(); i++)
      {
        Object line = lines.elementAt(i);
        if (line instanceof RTFImage)
        {
          mImages.addElement(line);
          mParagraph.parseText(String.valueOf(IMAGE_MARK));
        }
        else
          mParagraph.parseText(String.valueOf(line));
      }
    }
    mFieldResult = null;
  }

  private void picture(String word, int param)
  {
    if (word.equals("pngblip"))
      mPictType = "image/png";
    else if (word.equals("jpegblip"))
      mPictType = "image/jpeg";
    else if (word.equals("picwgoal"))
      mPictWidth = param;
    else if (word.equals("pichgoal"))
      mPictHeight = param;
  }

  private void endPicture()
  {
    if (mPictType == null)
    {
      Logger.log(this, "Only PNG and JPEG pictures are taken; a picture is left out.", 4);
      return;
    }
    byte[] data = new byte[mPictHex.length() / 2];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) Integer.parseInt(mPictHex.substring(2 * i, 2 * i + 2), 16);
    RTFImage image = new RTFImage(mPictType, data, mPictWidth, mPictHeight);
    if (mState.mDest == DEST_FLDRSLT && mFieldResult != null)
      mFieldResult.addLine(image);
    else if (mState.mDest == DEST_TEXT)
    {
      mImages.addElement(image);
      mParagraph.parseText(String.valueOf(IMAGE_MARK));
    }
  }

  // ------------------------------------------------------------------ paragraphs and tables

  /**
   * Ends the current paragraph: in a table its text goes to the current cell, outside a table it
   * becomes a block (after the table that it closes, if any).
   */
  private void endParagraph(boolean par)
  {
    mParagraph.endgroup();
    String text = mParagraph.getText();
    mParagraph = (RTFTemplateParagraph) mParagraph.clone();
    if (mIntbl)
    {
      startRowIfNeeded();
      mTable.parseText(text + "\n");
      return;
    }
    endTable();
    if (par || text.length() > 0)
      mTemplate.addParagraph(text, mAlign, takeImages(text));
  }

  private Vector takeImages(String text)
  {
    Vector images = new Vector();
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) == IMAGE_MARK && !mImages.isEmpty())
        images.addElement(mImages.remove(0));
    return images;
  }

  private void rowDefinition()
  {
    if (mTable == null)
      mTable = RTFTemplateObjectFactory.newTableInstance(this);
    if (!mRowOpen)
    {
      mCellx = new Vector();
      mCellBorder = new Vector();
    }
    else if (mTable.getCurrentRow().getCells().isEmpty())
    {
      // a definition given again before any cell of the row ended
      mCellx = new Vector();
      mCellBorder = new Vector();
    }
    else
    {
      // the definition written again after the cells (read and dropped)
      mCellx = new Vector();
      mCellBorder = new Vector();
      mRowDefinitionRepeated = true;
    }
  }

  private boolean mRowDefinitionRepeated;
  private Vector mCurrentRowCellx;
  private Vector mCurrentRowBorder;

  private void startRowIfNeeded()
  {
    if (mTable == null)
      mTable = RTFTemplateObjectFactory.newTableInstance(this);
    if (!mRowOpen)
    {
      mTable.setTrowd();
      mTable.getCurrentRow().parseKeyword("cell");
      mRowOpen = true;
      mRowDefinitionRepeated = false;
    }
    if (!mRowDefinitionRepeated)
    {
      mCurrentRowCellx = mCellx;
      mCurrentRowBorder = mCellBorder;
    }
  }

  private void endCell()
  {
    mIntbl = true;
    mParagraph.endgroup();
    String text = mParagraph.getText();
    mParagraph = (RTFTemplateParagraph) mParagraph.clone();
    startRowIfNeeded();
    mTable.parseText(text);
    RTFTemplateTableRow row = mTable.getCurrentRow();
    row.addCurrentCell();
    row.parseKeyword("cell");
  }

  private void endRow()
  {
    if (!mRowOpen)
      return;
    if (!mRowDefinitionRepeated || mCurrentRowCellx.isEmpty())
    {
      mCurrentRowCellx = mCellx;
      mCurrentRowBorder = mCellBorder;
    }
    mRowDefs.addElement(new Object[] { mCurrentRowCellx, mCurrentRowBorder });
    mRowOpen = false;
  }

  private void endTable()
  {
    if (mTable == null)
      return;
    if (mRowOpen)
      endRow();
    mTemplate.addTable(mTable, mRowDefs, takeTableImages());
    mTable = null;
    mRowDefs = new Vector();
  }

  private Vector takeTableImages()
  {
    Vector rows = mTable.getRows();
    StringBuffer all = new StringBuffer();
    for (int r = 0; r < rows.size(); r++)
    {
      Vector cells = ((RTFTemplateTableRow) rows.elementAt(r)).getCells();
      for (int c = 0; c < cells.size(); c++)
        all.append(((oracle.xdo.template.rtf.common.RTFTemplateTableCell) cells.elementAt(c)).getCellText());
    }
    return takeImages(all.toString());
  }
}
