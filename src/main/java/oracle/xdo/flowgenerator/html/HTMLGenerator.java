/*
 * Produces a single HTML document from flow calls. The renderers print body content into an
 * in-memory buffer rather than straight to the stream. close then writes the head with its title
 * and style sheet, followed by the buffer, the footer and the closing tags, so style rules added
 * during rendering still reach the head. Header and footer calls redirect all renderers to
 * separate buffers, and each newPage inserts a page break and the collected header. The calls must
 * come in the order setProperties, open, content calls, close, because open reads the settings and
 * close resets them.
 */
package oracle.xdo.flowgenerator.html;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.common.TmpWriter;
import oracle.xdo.flowgenerator.html.table.TableRender;

/**
 * Writes a flow document as one HTML document: paragraphs, lists and tables go to the body,
 * the header content is repeated at each page start and the footer content ends the document.
 */
public class HTMLGenerator implements FlowGenerator
{
  /** Status: writing the body. */
  protected static final int STATUS_BODY = 0;
  /** Status: collecting header content. */
  protected static final int STATUS_HEADER = 1;
  /** Status: collecting footer content. */
  protected static final int STATUS_FOOTER = 2;

  protected OutputStream mOut;
  protected TmpWriter mBodyOut;
  protected TmpWriter mTmpOut;
  protected HTMLGenProps mProps;
  protected CSS mCSS;
  /**
   * Holds the open table, row and cell attributes and the tag names of open divs, innermost on
   * top. endHtmlDiv relies on finding its tag there.
   */
  protected Stack mStack = new Stack();
  protected int mStatus = STATUS_BODY;

  private String mLocale = null;
  private String mTitle = null;
  private int mInitialPageNumber = 1;
  private float mDefaultTabWidth = 36f;
  private ListStyleManager mListStyles = null;
  private final Vector mErrors = new Vector();
  private final Map<Integer, TmpWriter> mHeaders = new HashMap<Integer, TmpWriter>();
  private final Map<Integer, TmpWriter> mFooters = new HashMap<Integer, TmpWriter>();
  /**
   * Counts the newPage calls since open. Zero means no page has started yet.
   */
  private int mPageCount = 0;

  private ParagraphRender mParaRender;
  private TableRender mTableRender;
  private ListRender mListRender;

  public HTMLGenerator()
  {
    initProperties();
  }

  /**
   * Resets the settings to their defaults.
   */
  protected void initProperties()
  {
    mProps = new HTMLGenProps(null);
  }

  public void setProperties(Properties props)
  {
    mProps = new HTMLGenProps(props);
  }

  public void open(String filename) throws IOException
  {
    mOut = new BufferedOutputStream(new FileOutputStream(filename));
    initDocument();
  }

  public void open(OutputStream ostr)
  {
    mOut = ostr;
    initDocument();
  }

  /**
   * Creates the body output, the style sheet and the renderers.
   */
  protected void initDocument()
  {
    mCSS = new CSS(mProps.mImageDir);
    try
    {
      // When the character set is not supported, the settings fall back to UTF-8, so the meta tag
      // written later names the character set actually used.
      mBodyOut = new TmpWriter(mProps.mOutputJavaCharset);
    }
    catch (IOException e)
    {
      Logger.log("Unsupported output character set " + mProps.mOutputJavaCharset, 5);
      mProps.mOutputJavaCharset = "UTF-8";
      try
      {
        mBodyOut = new TmpWriter("UTF-8");
      }
      catch (IOException e2)
      {
        Logger.log(e2);
      }
    }
    // All renderers share the body buffer and the style sheet. The list renderer works through the
    // table renderer, the table renderer through the paragraph renderer, and the paragraph
    // renderer receives this generator.
    mParaRender = new ParagraphRender(mBodyOut, mProps, mCSS, mLocale, this);
    mTableRender = new TableRender(mBodyOut, mProps, mCSS, mLocale, mParaRender);
    mListRender = new ListRender(mBodyOut, mTableRender, mProps, mCSS, mLocale);
    mTmpOut = mBodyOut;
    mStatus = STATUS_BODY;
    mPageCount = 0;
  }

  /**
   * Points every renderer at the output.
   */
  protected void setTmpOutputs(TmpWriter out)
  {
    mTmpOut = out;
    mParaRender.setOut(out);
    mTableRender.setOut(out);
    mListRender.setOut(out);
  }

  /**
   * Writes text to the stream in the output character set.
   */
  protected void print(String s, OutputStream out)
  {
    try
    {
      // The character set is looked up on each call. Write failures are logged, not thrown, so
      // callers do not see them.
      out.write(s.getBytes(Charset.forName(mProps.mOutputJavaCharset)));
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
  }

  protected void printHTMLHeader(OutputStream out)
  {
    print("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
          + Charset.forName(mProps.mOutputJavaCharset).name() + "\" />\n", out);
    if (mTitle != null)
      print("<title>" + Render.escape(mTitle) + "</title>\n", out);
    if ("externalize".equals(mProps.mCSSEmbedding))
    {
      try
      {
        // The link is the image base URI followed by the file's name. getFile creates that file on
        // first use, and close writes the rules into it.
        print("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + mProps.mImageBaseUri
              + mCSS.getFile().getName() + "\" />\n", out);
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
    }
    else
    {
      print("<style type=\"text/css\">\n" + mCSS.getText() + "</style>\n", out);
    }
    print("</head>\n<body>\n", out);
  }

  protected void printHTMLTrailer(OutputStream out)
  {
    print("</body>\n</html>\n", out);
  }

  /**
   * Writes the header content at the start of a page.
   */
  protected void printHeader(TmpWriter out)
  {
    mPageCount++;
    // The first page takes the first-page header when one was collected, and otherwise the normal
    // header; later pages take the normal one. The header text is read at this moment, so a header
    // must be collected before the newPage it should appear on.
    TmpWriter h = mHeaders.get(mPageCount == 1 && mHeaders.containsKey(HEADER_TYPE_FIRST)
                               ? HEADER_TYPE_FIRST : HEADER_TYPE_NORMAL);
    if (h != null)
      out.print("<div class=\"header\">\n" + h.toString() + "</div>\n");
  }

  /**
   * Writes the footer content at the end of the document.
   */
  protected void printFooterWhenClose(OutputStream out)
  {
    // A last-page footer takes precedence over the normal footer. It is written once, after the
    // whole body.
    TmpWriter f = mFooters.containsKey(FOOTER_TYPE_LAST) ? mFooters.get(FOOTER_TYPE_LAST)
                                                        : mFooters.get(FOOTER_TYPE_NORMAL);
    if (f != null)
      print("<div class=\"footer\">\n" + f.toString() + "</div>\n", out);
  }

  /**
   * Flushes and closes the output.
   */
  protected void closeStreams() throws IOException
  {
    // Closing the body buffer drops its text, so this must run only after the buffer has been
    // written out.
    if (mBodyOut != null)
      mBodyOut.close();
    if (mOut != null)
    {
      mOut.flush();
      mOut.close();
      mOut = null;
    }
  }

  public void close()
  {
    // Unclosed tables, rows, cells or divs are only logged, and the document is still written.
    if (!mStack.empty())
      Logger.log("close() is called in the middle of table or list.", 5);
    // The head is written now rather than at open, because the title and the style rules may
    // change while rendering.
    printHTMLHeader(mOut);
    try
    {
      mBodyOut.outputTo(mOut);
      printFooterWhenClose(mOut);
      printHTMLTrailer(mOut);
      // The external style sheet file is filled last, after every rule has been added.
      if ("externalize".equals(mProps.mCSSEmbedding))
        mCSS.outputToTmpFile();
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
    finally
    {
      try
      {
        closeStreams();
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
    }
    // The settings return to their defaults, so setProperties must be called again before the next
    // open.
    initProperties();
  }

  /**
   * Called when a link destination is written; the paged generator records its page.
   */
  public void setLinkDestInfo(String internalDest)
  {
    Logger.log("link destination " + internalDest, 1);
  }

  /**
   * @return the number of the page being written
   */
  public int getCurrentPageNumber()
  {
    // With an initial number of 5 and three newPage calls, the result is 5 + 2 = 7. Before any
    // newPage, the result is 5.
    return mInitialPageNumber + Math.max(0, mPageCount - 1);
  }

  float getDefaultTabWidth()
  {
    return mDefaultTabWidth;
  }

  public void addParagraph(Paragraph para)
  {
    mParaRender.render(para);
  }

  public void addList(List list)
  {
    mListRender.render(list);
  }

  public Font getFont(String family, int style, float size, int colour)
  {
    return new Font(family, style, size, colour);
  }

  public Font getFont(String family, int style, float size, int colour, int bgcolour)
  {
    return new Font(family, style, size, colour, bgcolour);
  }

  public void newPage(PageInfo pi)
  {
    newPage();
  }

  /**
   * Starts a new page: a page break in the document, then the header content.
   */
  public void newPage()
  {
    // There is no break before the first page. The break is printed before output switches back to
    // the body, so it lands in whichever buffer was active.
    if (mPageCount > 0)
      mTmpOut.print("<div style=\"page-break-before:always;\"></div>\n");
    setTmpOutputs(mBodyOut);
    printHeader(mBodyOut);
    mStatus = STATUS_BODY;
  }

  public void setLocale(String locale)
  {
    mLocale = locale;
  }

  public void setDocumentTitle(String title)
  {
    mTitle = title;
  }

  public void setInitialPageNumber(int pageNumber)
  {
    mInitialPageNumber = pageNumber;
  }

  public void setDefaultTabWidth(float defaultTabWidth)
  {
    mDefaultTabWidth = defaultTabWidth;
  }

  public void setListStyles(ListStyleManager lsm)
  {
    mListStyles = lsm;
  }

  public ListStyleManager getListStyles()
  {
    return mListStyles;
  }

  public void startTable(TableAttribute ta)
  {
    // The stack gets a default attribute when none was given, but the renderer receives the
    // argument as passed, which may be null.
    mStack.push(ta == null ? new TableAttribute() : ta);
    mTableRender.startTable(ta);
  }

  public void endTable()
  {
    // Pops only when something is there, so an unmatched end call does not throw
    // EmptyStackException.
    if (!mStack.empty())
      mStack.pop();
    mTableRender.endTable();
  }

  public void startRow()
  {
    startRow(null);
  }

  public void startRow(RowAttribute rattr)
  {
    mStack.push(rattr == null ? new RowAttribute() : rattr);
    mTableRender.startRow(rattr);
  }

  public void endRow()
  {
    if (!mStack.empty())
      mStack.pop();
    mTableRender.endRow();
  }

  public void startCell(CellAttribute ca)
  {
    mStack.push(ca == null ? new CellAttribute() : ca);
    mTableRender.startCell(ca);
  }

  public void endCell()
  {
    if (!mStack.empty())
      mStack.pop();
    mTableRender.endCell();
  }

  private TmpWriter newTmp()
  {
    try
    {
      return new TmpWriter(mProps.mOutputJavaCharset);
    }
    catch (IOException e)
    {
      Logger.log(e);
      // When creation fails, the body buffer is used instead, so header or footer content then
      // goes into the body.
      return mBodyOut;
    }
  }

  public void startHeader()
  {
    startHeader(HEADER_TYPE_NORMAL);
  }

  public void startHeader(int type)
  {
    TmpWriter h = newTmp();
    // A second startHeader of the same type replaces the earlier content.
    mHeaders.put(type, h);
    setTmpOutputs(h);
    mStatus = STATUS_HEADER;
  }

  public void endHeader()
  {
    // Ending a header or a footer always returns to the body buffer, not to whatever buffer was
    // active before the start call.
    setTmpOutputs(mBodyOut);
    mStatus = STATUS_BODY;
  }

  public void clearHeader()
  {
    // Cleared headers no longer appear at later page starts, while pages already started keep
    // theirs.
    mHeaders.clear();
  }

  public void startFooter()
  {
    startFooter(FOOTER_TYPE_NORMAL);
  }

  public void startFooter(int type)
  {
    TmpWriter f = newTmp();
    mFooters.put(type, f);
    setTmpOutputs(f);
    mStatus = STATUS_FOOTER;
  }

  public void endFooter()
  {
    setTmpOutputs(mBodyOut);
    mStatus = STATUS_BODY;
  }

  public void clearFooter()
  {
    mFooters.clear();
  }

  public void startHtmlDiv(String tag, Properties attrs)
  {
    StringBuilder sb = new StringBuilder("<").append(tag);
    if (attrs != null)
    {
      for (Enumeration e = attrs.propertyNames(); e.hasMoreElements(); )
      {
        String k = (String) e.nextElement();
        // Attribute values are escaped, but attribute names are written as given.
        sb.append(' ').append(k).append("=\"").append(Render.escape(attrs.getProperty(k))).append('"');
      }
    }
    mTmpOut.print(sb.append(">\n").toString());
    mStack.push(tag);
  }

  public void endHtmlDiv()
  {
    Object top = mStack.empty() ? null : mStack.pop();
    // Closes with the tag popped from the stack, or with div when the top is not a tag name, for
    // example a table attribute or an empty stack.
    mTmpOut.print("</" + (top instanceof String ? top : "div") + ">\n");
  }

  public Vector getErrors()
  {
    return mErrors;
  }
}
