package oracle.xdo.template.rtf;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.XDOException;
import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.QtStringTokenizer;
import oracle.xdo.template.rtf.common.RTFTemplateTable;
import oracle.xdo.template.rtf.common.RTFTemplateTableCell;
import oracle.xdo.template.rtf.common.RTFTemplateTableRow;
import oracle.xdo.template.rtf.img.RTFImage;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XSL-FO stylesheet of an RTF template.  RTFProcessor hands it the page, the paragraphs and
 * the tables it reads; createStylesheet writes them as XSL-FO (a block per paragraph, a table per
 * table) inside an XSLT 2.0 template, with the template commands written between &lt;? and ?&gt;
 * in the text turned into the XSL elements they name:
 * <pre>
 *   &lt;?NAME?&gt;                        xsl:value-of select="NAME"
 *   &lt;?for-each:ROW?&gt; &lt;?end for-each?&gt;  xsl:for-each select="ROW"
 *   &lt;?for-each-group:ROW;KEY?&gt; &lt;?end for-each-group?&gt;   xsl:for-each-group
 *   &lt;?if:COND?&gt; &lt;?end if?&gt;           xsl:if test="COND"
 *   &lt;?choose:?&gt; &lt;?when:COND?&gt; &lt;?end when?&gt; &lt;?otherwise:?&gt; &lt;?end otherwise?&gt; &lt;?end choose?&gt;
 *   &lt;?param:NAME;DEFAULT?&gt; (also param@begin)        a global xsl:param
 *   &lt;?variable:NAME;EXPR?&gt;           xsl:variable (variable@begin: a global one)
 * </pre>
 * A pair of commands in one paragraph encloses the text between them.  A pair in different
 * paragraphs, cells or rows encloses the whole paragraphs, cells or rows from the one holding
 * the opening command to the one holding the closing command; a pair in the first and the last
 * cell of one table row encloses the row, so that the row repeats.
 */
public class FOTemplate implements XSLFOConstants
{
  private static final int BODY = 0;
  private static final int BLOCK = 1;
  private static final int TABLE = 2;
  private static final int ROW = 3;
  private static final int CELL = 4;
  private static final int GROUP = 5;

  private static final Pattern COMMAND = Pattern.compile("<\\?(.*?)\\?>", Pattern.DOTALL);
  private static final Pattern NAMED =
    Pattern.compile("(for-each-group|for-each|if|choose|when|otherwise|param|variable)(@[a-zA-Z-]+)?:(.*)",
                    Pattern.DOTALL);
  private static final String HEADER_KEYWORD = "$Header";

  /** A paragraph, table, row, cell or command group of the template. */
  private static final class LNode
  {
    int mType;
    List mChildren = new ArrayList();
    String mAlign;
    /** Sides of a cell that have a border: letters t, b, l, r. */
    String mBorder = "";
    int mWidth;
    Command mCommand;
    boolean mInline;

    LNode(int type)
    {
      mType = type;
    }
  }

  /** A template command. */
  private static final class Command
  {
    String mName;
    String mContext;
    String[] mArgs;
    boolean mOpen;
    boolean mClose;
  }

  private final LNode mBody = new LNode(BODY);
  private final Vector mTexts = new Vector();
  private Properties mDocVars;
  private float[] mPage = { 12240, 15840, 1800, 1800, 1440, 1440 };

  // while writing
  private Document mDoc;
  private Element mStylesheet;
  private Element mGlobalAnchor;

  public FOTemplate()
  {
  }

  /**
   * Page width and height and left, right, top and bottom margins, in twips.
   */
  public void setPage(float width, float height, float left, float right, float top, float bottom)
  {
    mPage = new float[] { width, height, left, right, top, bottom };
  }

  /**
   * The xdo document variables of the template; each becomes a global xsl:variable.
   */
  public void setDocVars(Properties docVars)
  {
    mDocVars = docVars;
  }

  /**
   * @param text paragraph text; RTFProcessor.IMAGE_MARK stands for the next of the images.
   * @param align text-align value or null.
   */
  public void addParagraph(String text, String align, Vector images)
  {
    LNode block = createBlock(text, images);
    block.mAlign = align;
    mBody.mChildren.add(block);
  }

  /**
   * @param rowDefs per row an Object[] { Vector of the cells' right edges (twips, Integer),
   *                Vector of the sides of each cell that have a border (String of t, b, l, r) }.
   */
  public void addTable(RTFTemplateTable table, Vector rowDefs, Vector images)
  {
    LNode tnode = new LNode(TABLE);
    Vector rows = table.getRows();
    for (int r = 0; r < rows.size(); r++)
    {
      RTFTemplateTableRow row = (RTFTemplateTableRow) rows.elementAt(r);
      Vector cellx = new Vector();
      Vector borders = new Vector();
      if (r < rowDefs.size())
      {
        cellx = (Vector) ((Object[]) rowDefs.elementAt(r))[0];
        borders = (Vector) ((Object[]) rowDefs.elementAt(r))[1];
      }
      LNode rnode = new LNode(ROW);
      Vector cells = row.getCells();
      int left = 0;
      for (int c = 0; c < cells.size(); c++)
      {
        LNode cnode = new LNode(CELL);
        if (c < cellx.size())
        {
          int right = ((Integer) cellx.elementAt(c)).intValue();
          cnode.mWidth = right - left;
          left = right;
          cnode.mBorder = (String) borders.elementAt(c);
        }
        String[] paras = ((RTFTemplateTableCell) cells.elementAt(c)).getCellText().split("\n", -1);
        for (int p = 0; p < paras.length; p++)
        {
          // the text after the last paragraph mark of a cell is empty when the cell ended with one
          if (p == paras.length - 1 && paras.length > 1 && paras[p].length() == 0)
            break;
          cnode.mChildren.add(createBlock(paras[p], images));
        }
        rnode.mChildren.add(cnode);
      }
      tnode.mChildren.add(rnode);
    }
    if (!tnode.mChildren.isEmpty())
      mBody.mChildren.add(tnode);
  }

  private LNode createBlock(String text, Vector images)
  {
    LNode block = new LNode(BLOCK);
    addInline(block, text, images);
    String plain = COMMAND.matcher(text).replaceAll("").replace(String.valueOf(oracle.xdo.template.RTFProcessor.IMAGE_MARK), "");
    if (plain.trim().length() > 0 && text.indexOf(HEADER_KEYWORD) < 0)
    {
      // the translatable text keeps the fields but not the commands that only give structure
      StringBuffer sb = new StringBuffer();
      Matcher m = COMMAND.matcher(text);
      int last = 0;
      while (m.find())
      {
        sb.append(text, last, m.start());
        Command cmd = parseCommand(m.group(1));
        if (cmd.mName.equals("field"))
          sb.append(m.group());
        last = m.end();
      }
      sb.append(text.substring(last));
      mTexts.addElement(sb.toString().replace(String.valueOf(oracle.xdo.template.RTFProcessor.IMAGE_MARK), ""));
    }
    return block;
  }

  private void addInline(LNode block, String text, Vector images)
  {
    Matcher m = COMMAND.matcher(text);
    int last = 0;
    while (m.find())
    {
      addText(block, text.substring(last, m.start()), images);
      block.mChildren.add(parseCommand(m.group(1)));
      last = m.end();
    }
    addText(block, text.substring(last), images);
  }

  private void addText(LNode block, String text, Vector images)
  {
    char mark = oracle.xdo.template.RTFProcessor.IMAGE_MARK;
    int start = 0;
    for (int i = 0; i <= text.length(); i++)
    {
      if (i == text.length() || text.charAt(i) == mark)
      {
        if (i > start)
          block.mChildren.add(text.substring(start, i));
        if (i < text.length() && !images.isEmpty())
          block.mChildren.add(images.remove(0));
        start = i + 1;
      }
    }
  }

  private static Command parseCommand(String body)
  {
    Command cmd = new Command();
    String s = body.trim();
    if (s.toLowerCase().startsWith("end "))
    {
      cmd.mName = s.substring(4).trim().toLowerCase();
      cmd.mClose = true;
      cmd.mArgs = new String[0];
      return cmd;
    }
    Matcher m = NAMED.matcher(s);
    if (m.matches())
    {
      cmd.mName = m.group(1);
      cmd.mContext = m.group(2) == null ? null : m.group(2).substring(1);
      cmd.mArgs = splitArgs(m.group(3));
      cmd.mOpen = !cmd.mName.equals("param") && !cmd.mName.equals("variable");
    }
    else
    {
      cmd.mName = "field";
      cmd.mArgs = new String[] { s };
    }
    return cmd;
  }

  /**
   * Splits the arguments of a command at the semicolons outside quotes.
   */
  private static String[] splitArgs(String s)
  {
    String[] args = QtStringTokenizer.getTokens(s, ';');
    for (int i = 0; i < args.length; i++)
      args[i] = args[i].trim();
    return args;
  }

  // ------------------------------------------------------------------ commands to groups

  /**
   * Pairs the opening and closing commands and replaces each pair by a group of what they
   * enclose, the innermost pairs first.
   */
  private void groupCommands() throws XDOException
  {
    List commands = new ArrayList();
    collectCommands(mBody, commands);
    List stack = new ArrayList();
    for (int i = 0; i < commands.size(); i++)
    {
      Command cmd = (Command) commands.get(i);
      if (cmd.mOpen)
        stack.add(cmd);
      else if (cmd.mClose)
      {
        if (stack.isEmpty() || !((Command) stack.get(stack.size() - 1)).mName.equals(cmd.mName))
          throw new XDOException("The template command 'end " + cmd.mName + "' has no matching '"
                                 + cmd.mName + "' before it.");
        group((Command) stack.remove(stack.size() - 1), cmd);
      }
    }
    if (!stack.isEmpty())
      throw new XDOException("The template command '" + ((Command) stack.get(0)).mName
                             + "' has no 'end " + ((Command) stack.get(0)).mName + "'.");
  }

  private static void collectCommands(LNode node, List commands)
  {
    for (int i = 0; i < node.mChildren.size(); i++)
    {
      Object o = node.mChildren.get(i);
      if (o instanceof Command)
        commands.add(o);
      else if (o instanceof LNode)
        collectCommands((LNode) o, commands);
    }
  }

  /**
   * @return the nodes from the body down to the one holding target, each with the index of the
   *         child it goes on with, or null.
   */
  private static List findPath(LNode node, Object target)
  {
    for (int i = 0; i < node.mChildren.size(); i++)
    {
      Object o = node.mChildren.get(i);
      List rest = null;
      if (o == target)
        rest = new ArrayList();
      else if (o instanceof LNode)
        rest = findPath((LNode) o, target);
      if (rest != null)
      {
        rest.add(0, new Object[] { node, Integer.valueOf(i) });
        return rest;
      }
    }
    return null;
  }

  private void group(Command open, Command close)
  {
    List po = findPath(mBody, open);
    List pc = findPath(mBody, close);
    int k = 0;
    while (k + 1 < po.size() && k + 1 < pc.size()
           && ((Object[]) po.get(k + 1))[0] == ((Object[]) pc.get(k + 1))[0])
      k++;
    LNode common = (LNode) ((Object[]) po.get(k))[0];
    int from = ((Integer) ((Object[]) po.get(k))[1]).intValue();
    int to = ((Integer) ((Object[]) pc.get(k))[1]).intValue();
    LNode g = new LNode(GROUP);
    g.mCommand = open;
    if (common.mType == BLOCK || (common.mType == GROUP && common.mInline))
    {
      g.mInline = true;
      g.mChildren.addAll(common.mChildren.subList(from + 1, to));
      common.mChildren.subList(from, to + 1).clear();
      common.mChildren.add(from, g);
      return;
    }
    if (common.mType == ROW && from == 0 && to == common.mChildren.size() - 1 && k > 0)
    {
      // from the first to the last cell of a row: the row repeats
      common = (LNode) ((Object[]) po.get(k - 1))[0];
      from = to = ((Integer) ((Object[]) po.get(k - 1))[1]).intValue();
    }
    ((LNode) ((Object[]) po.get(po.size() - 1))[0]).mChildren.remove(open);
    ((LNode) ((Object[]) pc.get(pc.size() - 1))[0]).mChildren.remove(close);
    List enclosed = common.mChildren.subList(from, to + 1);
    g.mChildren.addAll(enclosed);
    enclosed.clear();
    common.mChildren.add(from, g);
  }

  // ------------------------------------------------------------------ writing

  /**
   * @return the XSL-FO stylesheet of the template.
   */
  public Document createStylesheet() throws XDOException
  {
    groupCommands();
    mDoc = newDocument();
    mStylesheet = mDoc.createElementNS(XSL_NAMESPACE, "xsl:stylesheet");
    mStylesheet.setAttribute("version", "2.0");
    mStylesheet.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:fo", FO_NAMESPACE);
    mDoc.appendChild(mStylesheet);
    Element output = xsl("output");
    output.setAttribute("method", "xml");
    output.setAttribute("encoding", "UTF-8");
    mStylesheet.appendChild(output);
    mGlobalAnchor = xsl("template");
    mGlobalAnchor.setAttribute("match", "/");
    mStylesheet.appendChild(mGlobalAnchor);
    if (mDocVars != null)
    {
      for (Enumeration e = mDocVars.propertyNames(); e.hasMoreElements(); )
      {
        String name = (String) e.nextElement();
        Element var = xsl("variable");
        var.setAttribute("name", name);
        var.setAttribute("select", "'" + mDocVars.getProperty(name).replace("'", "''") + "'");
        mStylesheet.insertBefore(var, mGlobalAnchor);
      }
    }
    Element root = fo("root");
    mGlobalAnchor.appendChild(root);
    Element masters = fo("layout-master-set");
    root.appendChild(masters);
    Element master = fo("simple-page-master");
    master.setAttribute("master-name", "master0");
    master.setAttribute("page-width", pt(mPage[0]));
    master.setAttribute("page-height", pt(mPage[1]));
    master.setAttribute("margin-left", pt(mPage[2]));
    master.setAttribute("margin-right", pt(mPage[3]));
    master.setAttribute("margin-top", pt(mPage[4]));
    master.setAttribute("margin-bottom", pt(mPage[5]));
    masters.appendChild(master);
    master.appendChild(fo("region-body"));
    Element seq = fo("page-sequence");
    seq.setAttribute("master-reference", "master0");
    root.appendChild(seq);
    Element flow = fo("flow");
    flow.setAttribute("flow-name", "xsl-region-body");
    seq.appendChild(flow);
    writeChildren(mBody, flow, flow);
    if (!hasElement(flow))
      flow.appendChild(fo("block"));
    return mDoc;
  }

  private void writeChildren(LNode node, Element parent, Element scope)
  {
    for (int i = 0; i < node.mChildren.size(); i++)
      write(node.mChildren.get(i), parent, scope);
  }

  /**
   * @param scope the element whose following content a variable is seen by.
   */
  private void write(Object o, Element parent, Element scope)
  {
    if (o instanceof String)
    {
      String text = (String) o;
      if (text.trim().length() == 0)
      {
        Element t = xsl("text");
        t.appendChild(mDoc.createTextNode(text));
        parent.appendChild(t);
      }
      else
        parent.appendChild(mDoc.createTextNode(text));
    }
    else if (o instanceof RTFImage)
      parent.appendChild(image((RTFImage) o));
    else if (o instanceof Command)
      writeCommand((Command) o, parent, scope);
    else
    {
      LNode n = (LNode) o;
      switch (n.mType)
      {
        case BLOCK:
          Element block = fo("block");
          if (n.mAlign != null)
            block.setAttribute("text-align", n.mAlign);
          parent.appendChild(block);
          writeChildren(n, block, scope);
          break;
        case TABLE:
          parent.appendChild(table(n, scope));
          break;
        case ROW:
          Element row = fo("table-row");
          parent.appendChild(row);
          writeChildren(n, row, scope);
          break;
        case CELL:
          Element cell = fo("table-cell");
          String[] sides = { "t", "top", "b", "bottom", "l", "left", "r", "right" };
          for (int i = 0; i < sides.length; i += 2)
            if (n.mBorder.indexOf(sides[i]) >= 0)
              cell.setAttribute("border-" + sides[i + 1], "0.5pt solid black");
          cell.setAttribute("padding", "2pt");
          parent.appendChild(cell);
          writeChildren(n, cell, scope);
          if (!hasElement(cell))
            cell.appendChild(fo("block"));
          break;
        default:
          writeGroup(n, parent, scope);
          break;
      }
    }
  }

  private void writeGroup(LNode n, Element parent, Element scope)
  {
    Command cmd = n.mCommand;
    String arg = cmd.mArgs.length > 0 ? cmd.mArgs[0] : "";
    Element e = xsl(cmd.mName);
    if (cmd.mName.equals("for-each"))
      e.setAttribute("select", arg);
    else if (cmd.mName.equals("for-each-group"))
    {
      e.setAttribute("select", arg);
      e.setAttribute("group-by", cmd.mArgs.length > 1 ? cmd.mArgs[1] : ".");
    }
    else if (cmd.mName.equals("if") || cmd.mName.equals("when"))
      e.setAttribute("test", arg);
    parent.appendChild(e);
    if (cmd.mName.equals("choose"))
    {
      writeChoose(n, e, scope);
      return;
    }
    Element inner = n.mInline && !cmd.mName.startsWith("for-each") ? scope : e;
    writeChildren(n, e, inner);
  }

  /**
   * xsl:choose holds only xsl:when and xsl:otherwise: whens given inside paragraphs are written
   * each with a copy of its paragraph around its content; other text is left out.
   */
  private void writeChoose(LNode n, Element choose, Element scope)
  {
    for (int i = 0; i < n.mChildren.size(); i++)
    {
      Object o = n.mChildren.get(i);
      if (isWhen(o))
        write(o, choose, scope);
      else if (o instanceof LNode && ((LNode) o).mType == BLOCK)
      {
        LNode block = (LNode) o;
        for (int j = 0; j < block.mChildren.size(); j++)
        {
          Object c = block.mChildren.get(j);
          if (!isWhen(c))
            continue;
          LNode when = (LNode) c;
          LNode copy = new LNode(BLOCK);
          copy.mAlign = block.mAlign;
          copy.mChildren.addAll(when.mChildren);
          LNode outer = new LNode(GROUP);
          outer.mCommand = when.mCommand;
          outer.mChildren.add(copy);
          write(outer, choose, scope);
        }
      }
      else if (!(o instanceof String && ((String) o).trim().length() == 0))
        Logger.log(this, "Content of a choose outside its when and otherwise is left out.", 4);
    }
  }

  private static boolean isWhen(Object o)
  {
    return o instanceof LNode && ((LNode) o).mType == GROUP
      && (((LNode) o).mCommand.mName.equals("when") || ((LNode) o).mCommand.mName.equals("otherwise"));
  }

  private void writeCommand(Command cmd, Element parent, Element scope)
  {
    if (cmd.mName.equals("field"))
    {
      Element v = xsl("value-of");
      v.setAttribute("select", cmd.mArgs[0]);
      parent.appendChild(v);
      return;
    }
    boolean global = cmd.mName.equals("param") || "begin".equals(cmd.mContext);
    Element e = xsl(cmd.mName);
    e.setAttribute("name", cmd.mArgs[0]);
    if (cmd.mArgs.length > 1 && cmd.mArgs[1].length() > 0)
      e.setAttribute("select", cmd.mArgs[1]);
    else if (cmd.mName.equals("variable"))
      e.setAttribute("select", "()");
    if (global)
    {
      mStylesheet.insertBefore(e, mGlobalAnchor);
      return;
    }
    // a variable goes to the start of the content that sees it, after the variables before it
    Node before = scope.getFirstChild();
    while (before != null && before instanceof Element && XSL_NAMESPACE.equals(before.getNamespaceURI())
           && ("variable".equals(before.getLocalName()) || "sort".equals(before.getLocalName())))
      before = before.getNextSibling();
    scope.insertBefore(e, before);
  }

  private Element table(LNode n, Element scope)
  {
    Element table = fo("table");
    table.setAttribute("table-layout", "fixed");
    LNode first = firstRow(n);
    int total = 0;
    if (first != null)
    {
      List cells = new ArrayList();
      collectCells(first, cells);
      for (int i = 0; i < cells.size(); i++)
      {
        Object c = cells.get(i);
        int w = c instanceof LNode && ((LNode) c).mType == CELL ? ((LNode) c).mWidth : 0;
        Element col = fo("table-column");
        col.setAttribute("column-width", w > 0 ? pt(w) : "proportional-column-width(1)");
        table.appendChild(col);
        total += w;
      }
    }
    table.setAttribute("width", total > 0 ? pt(total) : "100%");
    Element body = fo("table-body");
    table.appendChild(body);
    writeChildren(n, body, scope);
    return table;
  }

  private static LNode firstRow(LNode n)
  {
    for (int i = 0; i < n.mChildren.size(); i++)
    {
      LNode c = (LNode) n.mChildren.get(i);
      if (c.mType == ROW)
        return c;
      LNode r = firstRow(c);
      if (r != null)
        return r;
    }
    return null;
  }

  private static void collectCells(LNode node, List cells)
  {
    for (int i = 0; i < node.mChildren.size(); i++)
    {
      Object o = node.mChildren.get(i);
      if (o instanceof LNode && ((LNode) o).mType == CELL)
        cells.add(o);
      else if (o instanceof LNode && ((LNode) o).mType == GROUP)
        collectCells((LNode) o, cells);
    }
  }

  private Element image(RTFImage img)
  {
    Element e = fo("external-graphic");
    e.setAttribute("src", "url('data:" + img.getMimeType() + ";base64," + Base64Util.encode(img.getData()) + "')");
    if (img.getWidth() > 0 && img.getHeight() > 0)
    {
      e.setAttribute("content-width", pt(img.getWidth()));
      e.setAttribute("content-height", pt(img.getHeight()));
    }
    return e;
  }

  /**
   * @return an XLIFF document with a trans-unit for each static text of the template.
   */
  public Document createXLIFF(String original, String productVersion, String language)
    throws XDOException
  {
    Document doc = newDocument();
    Element xliff = doc.createElementNS(XLIFF_NAMESPACE, "xliff");
    xliff.setAttribute("version", "1.1");
    doc.appendChild(xliff);
    Element file = doc.createElementNS(XLIFF_NAMESPACE, "file");
    file.setAttribute("original", original);
    file.setAttribute("source-language", language);
    file.setAttribute("target-language", language);
    file.setAttribute("datatype", "xml");
    if (productVersion != null)
      file.setAttribute("product-version", productVersion);
    xliff.appendChild(file);
    file.appendChild(doc.createElementNS(XLIFF_NAMESPACE, "header"));
    Element body = doc.createElementNS(XLIFF_NAMESPACE, "body");
    file.appendChild(body);
    for (int i = 0; i < mTexts.size(); i++)
    {
      Element unit = doc.createElementNS(XLIFF_NAMESPACE, "trans-unit");
      unit.setAttribute("id", String.valueOf(i + 1));
      Element source = doc.createElementNS(XLIFF_NAMESPACE, "source");
      source.setTextContent((String) mTexts.elementAt(i));
      Element target = doc.createElementNS(XLIFF_NAMESPACE, "target");
      target.setTextContent((String) mTexts.elementAt(i));
      unit.appendChild(source);
      unit.appendChild(target);
      body.appendChild(unit);
    }
    return doc;
  }

  /**
   * Writes a document as UTF-8.
   */
  public static void print(Document doc, OutputStream out) throws XDOException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(doc), new StreamResult(out));
      out.flush();
    }
    catch (Exception e)
    {
      throw new XDOException(e);
    }
  }

  private static Document newDocument() throws XDOException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    }
    catch (Exception e)
    {
      throw new XDOException(e);
    }
  }

  /**
   * @return a new xsl:value-of element of doc that selects select.
   */
  public static Element createXSLValueOfElement(XMLDocument doc, String select)
  {
    Element e = doc.createElementNS(XSL_NAMESPACE, XSL_PREFIX + ":value-of");
    e.setAttribute("select", select);
    return e;
  }

  private static boolean hasElement(Element e)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return true;
    return false;
  }

  private Element xsl(String name)
  {
    return mDoc.createElementNS(XSL_NAMESPACE, "xsl:" + name);
  }

  private Element fo(String name)
  {
    return mDoc.createElementNS(FO_NAMESPACE, "fo:" + name);
  }

  private static String pt(float twips)
  {
    return (twips / 20f) + "pt";
  }
}
