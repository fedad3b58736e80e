/*
 * Turns a TextBox model node into a tree of XSL-FO elements. visit makes an fo:block carrying a
 * new TextBoxHelper and applies the box's Property children to it. It then walks the Content
 * child, or the box's own children, with that block pushed on the model manager's stack, so walk,
 * text and element append output under the top of that stack. element maps HTML-like tags to FO
 * blocks, inlines and links and recurses into them. Font sizes pushed while styling are popped
 * again once the element is done; img nodes get the helper, and other elements go to the wrapped
 * visitor.
 */
package oracle.xdo.template.online.engine.impl;

import oracle.xdo.template.online.engine.util.XDOAbstractNodeVisitor;
import oracle.xdo.template.online.engine.util.XDODecorator;
import oracle.xdo.template.online.model.dom.XDOIMG;
import oracle.xdo.template.online.model.dom.XDOTextBox;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.TextBoxHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDONodeInterface;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a TextBox (its Content, or its own children) into XSL-FO: the box is an fo:block holding
 * a TextBoxHelper; div and p become fo:block, span, font, b, i and u fo:inline, a an
 * fo:basic-link, br an empty fo:block; the style attribute and the font attributes become FO
 * properties; img objects (page number, page total, date, time) go through the base visitor;
 * Fields and other items inside go to the main visitor.
 */
public class XDOTextBoxVisitor extends XDODecorator
{
  /**
   * Helper of the box being visited, replaced on each visit; setProperty and setStyle write to it
   * and img nodes receive it.
   */
  private TextBoxHelper mHelper;

  public XDOTextBoxVisitor(XDOAbstractNodeVisitor visitor)
  {
    super(visitor);
    // Kept so text() can create text nodes in the FO document.
    mXslfoDoc = mModelMgr.getXslfoDocumentNode();
  }

  public void visit(XDOTextBox node)
  {
    preVisitProcess(node);
    Element parent = mModelMgr.peek();
    mHelper = new TextBoxHelper(mXslNodeFactory);
    XDOElement block = mFoNodeFactory.createElement("block");
    block.setUserObject(mHelper);
    // Without a Content child the box's own children are walked; element() skips Property
    // elements, so they are not output again.
    Node content = node;
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      // With several Content children, the last one is the one walked.
      if ("Content".equals(n.getNodeName()))
        content = n;
      else if ("Property".equals(n.getNodeName()))
        setProperty(block, ((Element)n).getAttribute("key"), ((Element)n).getAttribute("value"));
    }
    // The block is appended before it is pushed, so everything the walk produces nests inside it;
    // pop then restores the parent.
    parent.appendChild(block);
    mModelMgr.push(block);
    walk(content);
    mModelMgr.pop();
    postVisitProcess(node);
  }

  private void setProperty(XDOElement block, String key, String value)
  {
    if (value == null || value.length() == 0)
      return;
    // A style key pairs with the mask already set, and a mask key resets the style to null, so the
    // mask must come first. Other dateFormat and timeFormat keys are dropped, and the remaining
    // keys become FO attributes.
    if ("display".equals(key))
      mHelper.setDisplay(value);
    else if ("dateFormat".equals(key) || "dateFormatMask".equals(key))
      mHelper.setDateFormat(value, null);
    else if ("dateFormatStyle".equals(key))
      mHelper.setDateFormat(mHelper.getDateFormatMask(), value);
    else if ("timeFormat".equals(key) || "timeFormatMask".equals(key))
      mHelper.setTimeFormat(value, null);
    else if ("timeFormatStyle".equals(key))
      mHelper.setTimeFormat(mHelper.getTimeFormatMask(), value);
    else if (!key.startsWith("dateFormat") && !key.startsWith("timeFormat"))
      setStyle(block, key, value);
  }

  private void setStyle(XDOElement elem, String key, String value)
  {
    key = key.trim();
    value = value.trim();
    // Keys and values that are blank after trimming set nothing.
    if (key.length() == 0 || value.length() == 0)
      return;
    // The converted size is also pushed on the helper's stack, which element() unwinds when the
    // element that set it ends.
    if ("font-size".equals(key))
    {
      value = XDODataUtility.convertFoLength(value);
      mHelper.getFontSizeStack().push(value);
    }
    else if (key.startsWith("padding") || key.startsWith("margin") || key.startsWith("border")
             || "width".equals(key) || "height".equals(key))
      value = XDODataUtility.convertCompoundMeasure(value);
    else if ("alt".equals(key))
      key = "xdofo:alt";
    // Sets the value under the possibly renamed key; alt becomes xdofo:alt, and padding, margin,
    // border, width and height values go through convertCompoundMeasure first.
    elem.setAttribute(key, value);
  }

  private void setStyles(XDOElement elem, String style)
  {
    if (style == null)
      return;
    for (String decl : style.split(";"))
    {
      int i = decl.indexOf(':');
      // For "color: red" the colon sits at 5, giving key "color" and value " red", which setStyle
      // trims; a declaration with no colon, or one that starts with a colon, is skipped.
      if (i > 0)
        setStyle(elem, decl.substring(0, i), decl.substring(i + 1));
    }
  }

  private void walk(Node parent)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        text(n.getNodeValue());
      else if (n.getNodeType() == Node.ELEMENT_NODE)
        element((XDOElement)n);
    }
  }

  private void text(String text)
  {
    Element top = mModelMgr.peek();
    // Text with only whitespace becomes one xsl text element holding a space, and only if it holds
    // a space and the container already has a child; otherwise it is dropped.
    if (text.trim().length() > 0)
      top.appendChild(mXslfoDoc.createTextNode(text));
    else if (text.indexOf(' ') >= 0 && top.getFirstChild() != null)
    {
      XDOElement t = mXslNodeFactory.createElement("text");
      t.addText(" ");
      top.appendChild(t);
    }
  }

  private void element(XDOElement e)
  {
    String name = e.getLocalName();
    // Stack depth at entry, restored after the element's children are walked.
    int fonts = mHelper.getFontSizeStack().size();
    XDOElement out = null;
    if ("div".equals(name) || "p".equals(name))
      out = mFoNodeFactory.createElement("block");
    else if ("span".equals(name) || "font".equals(name))
      out = mFoNodeFactory.createElement("inline");
    else if ("b".equals(name) || "strong".equals(name))
    {
      out = mFoNodeFactory.createElement("inline");
      out.setAttribute("font-weight", "bold");
    }
    else if ("i".equals(name) || "em".equals(name))
    {
      out = mFoNodeFactory.createElement("inline");
      out.setAttribute("font-style", "italic");
    }
    else if ("u".equals(name))
    {
      out = mFoNodeFactory.createElement("inline");
      out.setAttribute("text-decoration", "underline");
    }
    else if ("a".equals(name))
    {
      out = mFoNodeFactory.createElement("basic-link");
      // An href of x becomes the destination url('x').
      out.setAttribute("external-destination", "url('" + e.getAttribute("href") + "')");
    }
    else if ("br".equals(name))
    {
      // A br adds an empty block to the current container, and its children are not walked.
      mModelMgr.peek().appendChild(mFoNodeFactory.createElement("block"));
      return;
    }
    else if (e instanceof XDOIMG)
    {
      // The helper goes along as user object so the img handling can use this box's display and
      // formats.
      e.setUserObject(mHelper);
      visit((XDOIMG)e);
      return;
    }
    else if ("object".equals(name))
    {
      // object elements add no FO node; their children land in the current container.
      walk(e);
      return;
    }
    else if ("Property".equals(name) || "Content".equals(name))
    {
      if ("Content".equals(name))
        walk(e);
      return;
    }
    else
    {
      ((XDONodeInterface)e).accept(mVisitor);
      // Any other element, such as a Field, is handed to the main visitor.
      return;
    }
    if ("font".equals(name))
    {
      setStyle(out, "font-family", e.getAttribute("face"));
      setStyle(out, "color", e.getAttribute("color"));
    }
    // Declarations in the style attribute are set after face and color, so they override them.
    setStyles(out, e.getAttribute("style"));
    mModelMgr.peek().appendChild(out);
    mModelMgr.push(out);
    walk(e);
    mModelMgr.pop();
    // Pops only what this element's own styles pushed; for example, a depth of 1 at entry becomes
    // 2 after font-size:12pt and goes back to 1 here.
    while (mHelper.getFontSizeStack().size() > fonts)
      mHelper.getFontSizeStack().pop();
  }
}
