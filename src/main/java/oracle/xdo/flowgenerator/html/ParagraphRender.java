/*
 * Turns a paragraph model into HTML. `render` opens an h1–h6 or p element carrying the paragraph's
 * margin, indent and alignment CSS, then `renderChunk` writes each chunk by its type as spans,
 * anchors, form inputs, embeds or comments. Font CSS comes from `renderFont`, and images go to a
 * nested `ImageRender` that writes to the same output, which `setOut` keeps in step. Link
 * destinations are stored with the generator's current page number so that later page references
 * can print it.
 */
package oracle.xdo.flowgenerator.html;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.chunks.CheckBoxField;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Comment;
import oracle.xdo.flowgenerator.chunks.DropDownField;
import oracle.xdo.flowgenerator.chunks.EmbedObject;
import oracle.xdo.flowgenerator.chunks.FlashObject;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.PageRef;
import oracle.xdo.flowgenerator.chunks.Tab;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.chunks.TextField;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;
import oracle.xdo.flowgenerator.common.TmpWriter;

/**
 * Writes a paragraph and its chunks as HTML.
 */
public class ParagraphRender extends Render
{
  private final HTMLGenerator mGen;
  private final ImageRender mImageRender;
  /**
   * Link destination ID to the page that was current when its start chunk was written. LINKDEST
   * fills it and PAGEREF reads it, so a reference resolves only if its destination came earlier
   * through this renderer. A repeated ID overwrites the earlier page.
   */
  private final Map<String, Integer> mDestPages = new HashMap<String, Integer>();

  public ParagraphRender(TmpWriter out, HTMLGenProps props, CSS css, String locale, HTMLGenerator gen)
  {
    mOut = out;
    mProps = props;
    mCSS = css;
    mLocale = locale;
    mGen = gen;
    // The image renderer shares this writer, props and locale but is not given the CSS.
    mImageRender = new ImageRender(out, props, locale);
  }

  public void setOut(TmpWriter out)
  {
    super.setOut(out);
    // Both writers must move together, or images would still land in the old output while the text
    // went to the new one.
    mImageRender.setOut(out);
  }

  /**
   * Appends the font's CSS: family, size, weight, style, decoration and colours.
   */
  protected void renderFont(Font f, StringBuffer style)
  {
    if (f == null)
      return;
    if (f.getFamily() != null)
      style.append("font-family:").append(f.getFamily()).append(';');
    // A size of zero or less writes nothing; 10.5 gives "font-size:10.5pt;".
    if (f.getSize() > 0)
      style.append("font-size:").append(f2s(f.getSize())).append("pt;");
    int s = f.getStyle();
    if ((s & Font.BOLD) != 0)
      style.append("font-weight:bold;");
    if ((s & Font.ITALIC) != 0)
      style.append("font-style:italic;");
    // If both bits are set the result is "text-decoration:underline line-through;". Strike alone
    // gives "text-decoration:line-through;".
    if ((s & (Font.UNDERLINE | Font.STRIKE)) != 0)
      style.append("text-decoration:").append((s & Font.UNDERLINE) != 0 ? "underline" : "")
           .append((s & Font.UNDERLINE) != 0 && (s & Font.STRIKE) != 0 ? " " : "")
           .append((s & Font.STRIKE) != 0 ? "line-through" : "").append(';');
    if ((s & Font.HIDDEN) != 0)
      style.append("display:none;");
    // Colours use `color()`, so the alpha byte is dropped and the value is written as #rrggbb.
    if (f.getColor() != Font.COLOR_NOT_DEFINED)
      style.append("color:").append(color(f.getColor())).append(';');
    if (f.getBGColor() != Font.COLOR_NOT_DEFINED)
      style.append("background-color:").append(color(f.getBGColor())).append(';');
  }

  private void span(Font f, String text)
  {
    StringBuffer style = new StringBuffer();
    // A null font leaves the buffer empty, so `styleString` yields "" and the span has no style
    // attribute.
    renderFont(f, style);
    print("<span" + styleString(style) + ">" + escape(text) + "</span>");
  }

  /**
   * Writes the paragraph: a block (a heading for levels 1 to 6) with its margins and alignment.
   */
  public void render(Paragraph para)
  {
    StringBuffer style = new StringBuffer();
    // Space before and after are written only when positive. Start and end margins and the indent
    // are written for any nonzero value, negatives included. Start maps to left and end to right.
    if (para.getSpaceBefore() > 0)
      style.append("margin-top:").append(f2s(para.getSpaceBefore())).append("pt;");
    if (para.getSpaceAfter() > 0)
      style.append("margin-bottom:").append(f2s(para.getSpaceAfter())).append("pt;");
    if (para.getStartMargin() != 0)
      style.append("margin-left:").append(f2s(para.getStartMargin())).append("pt;");
    if (para.getEndMargin() != 0)
      style.append("margin-right:").append(f2s(para.getEndMargin())).append("pt;");
    if (para.getFirstLineIndent() != 0)
      style.append("text-indent:").append(f2s(para.getFirstLineIndent())).append("pt;");
    // ALIGN_START and any other value add nothing, leaving the browser's default alignment.
    switch (para.getAlignment())
    {
      case Paragraph.ALIGN_END:     style.append("text-align:right;"); break;
      case Paragraph.ALIGN_CENTER:  style.append("text-align:center;"); break;
      case Paragraph.ALIGN_JUSTIFY: style.append("text-align:justify;"); break;
      default:
    }
    int level = para.getHeaderLevel();
    // Levels outside 1..6, such as 0 or 7, fall back to a plain p.
    String tag = (level >= 1 && level <= 6) ? "h" + level : "p";
    print("<" + tag + styleString(style) + ">");
    Vector v = para.getContents();
    for (int i = 0; i < v.size(); i++)
      renderChunk((Chunk) v.elementAt(i));
    println("</" + tag + ">");
  }

  private void renderChunk(Chunk c)
  {
    switch (c.getType())
    {
      case Chunk.TEXT:
      {
        Text t = (Text) c;
        StringBuffer style = new StringBuffer();
        renderFont(t.getFont(), style);
        // Only text chunks get a vertical alignment here; the other chunks get font CSS at most.
        renderVerticalAlign(t.getVAlign(), style);
        print("<span" + styleString(style) + ">" + escape(t.getText()) + "</span>");
        break;
      }
      case Chunk.PAGENUMBER:
      {
        PageNumber p = (PageNumber) c;
        span(p.getFont(), String.valueOf(p.getPageNumber()));
        break;
      }
      case Chunk.TOTALNUMPAGES:
      {
        TotalNumberOfPages t = (TotalNumberOfPages) c;
        int n = t.getTotalPageNumber();
        // When the generator does not know the total, the placeholder text of `PagedHTMLGenerator`
        // is printed instead of the number.
        span(t.getFont(), n == TotalNumberOfPages.UNKNOWN_TOTAL_PAGE_NUMBER
                          ? PagedHTMLGenerator.UNKNOWN_TOTAL_PAGE_NUMBER : String.valueOf(n));
        break;
      }
      case Chunk.LEADER:
        // A leader is a fixed run of eight dots spaced 2pt apart; it does not stretch to fill the
        // line.
        print("<span style=\"letter-spacing:2pt;\">........</span>");
        break;
      case Chunk.LINKSRC:
      {
        LinkSrc l = (LinkSrc) c;
        // A START chunk opens an anchor to "#id" and any other link type closes one, so start and
        // end chunks must come in pairs to keep the a elements balanced.
        print(l.getLinkType() == LinkSrc.START ? "<a href=\"#" + escape(l.getLinkID()) + "\">" : "</a>");
        break;
      }
      case Chunk.LINKDEST:
      {
        LinkDest l = (LinkDest) c;
        // Only the start of a destination writes anything: an empty anchor carrying the id. The
        // page is recorded in `mDestPages` and the generator is told about the destination.
        if (l.getLinkType() == LinkDest.START)
        {
          print("<a id=\"" + escape(l.getLinkID()) + "\"></a>");
          mDestPages.put(l.getLinkID(), mGen.getCurrentPageNumber());
          mGen.setLinkDestInfo(l.getLinkID());
        }
        break;
      }
      case Chunk.LINKURI:
      {
        LinkURI l = (LinkURI) c;
        if (l.getLinkType() == LinkURI.START)
          print("<a href=\"" + escape(l.getURI()) + "\""
                + (l.getTarget() != null ? " target=\"" + escape(l.getTarget()) + "\"" : "") + ">");
        else
          print("</a>");
        break;
      }
      case Chunk.PAGEREF:
      {
        PageRef r = (PageRef) c;
        // The lookup happens when the reference is written, so a forward reference prints the
        // unknown-page placeholder.
        Integer page = mDestPages.get(r.getLinkID());
        print("<a href=\"#" + escape(r.getLinkID()) + "\">");
        span(r.getFont(), page == null ? PagedHTMLGenerator.UNKNOWN_TOTAL_PAGE_NUMBER : page.toString());
        print("</a>");
        break;
      }
      case Chunk.IMAGE:
        mImageRender.render((Image) c);
        break;
      case Chunk.TEXTFIELD:
      {
        TextField t = (TextField) c;
        print("<input type=\"text\" name=\"" + escape(t.getFieldName()) + "\" value=\""
              + escape(t.getDefaultText()) + "\""
              + (t.getHelpText() != null ? " title=\"" + escape(t.getHelpText()) + "\"" : "") + " />");
        break;
      }
      case Chunk.CHECKBOX:
      {
        CheckBoxField b = (CheckBoxField) c;
        print("<input type=\"checkbox\" name=\"" + escape(b.getFieldName()) + "\""
              + (b.getDefaultValue() ? " checked=\"checked\"" : "") + " />");
        break;
      }
      case Chunk.DROPDOWN:
      {
        DropDownField d = (DropDownField) c;
        print("<select name=\"" + escape(d.getFieldName()) + "\">");
        Vector items = d.getListItems();
        // A null item list gives an empty select. The option whose index equals the default value
        // is marked selected, so an out-of-range default selects none.
        for (int i = 0; items != null && i < items.size(); i++)
          print("<option" + (i == d.getDefaultValue() ? " selected=\"selected\"" : "") + ">"
                + escape(String.valueOf(items.elementAt(i))) + "</option>");
        print("</select>");
        break;
      }
      case Chunk.COMMENT:
      {
        Comment m = (Comment) c;
        // "--" may not appear inside an HTML comment, and a single pass leaves runs of three or
        // more: "---" becomes "- --" after the first replace and "- - -" after the second.
        print("<!-- " + (m.getAuthorID() + ": " + m.getComment()).replace("--", "- -").replace("--", "- -") + " -->");
        break;
      }
      case Chunk.TAB:
        // A tab is a fixed-width gap of the generator's default tab width; it does not align to
        // tab stops.
        print("<span style=\"display:inline-block;width:" + f2s(mGen.getDefaultTabWidth()) + "pt;\"></span>");
        break;
      case Chunk.LINEBREAK:
        print("<br />");
        break;
      case Chunk.EMBEDOBJECT:
      {
        EmbedObject e = (EmbedObject) c;
        // Width and height are added only when positive, in points. The MIME type and plugin page
        // are added only when set.
        print("<embed src=\"" + escape(e.getURI()) + "\""
              + (e.getMimeType() != null ? " type=\"" + escape(e.getMimeType()) + "\"" : "")
              + (e.getWidth() > 0 ? " width=\"" + f2s(e.getWidth()) + "pt\"" : "")
              + (e.getHeight() > 0 ? " height=\"" + f2s(e.getHeight()) + "pt\"" : "")
              + (e.getPluginSpace() != null ? " pluginspage=\"" + escape(e.getPluginSpace()) + "\"" : "")
              + " />");
        break;
      }
      case Chunk.FLASH:
      {
        FlashObject f = (FlashObject) c;
        // A flash object that has no URI is logged at level 4 and nothing is written for it.
        if (f.getURI() == null)
        {
          Logger.log("A flash object given as bytes is not written to HTML.", 4);
          break;
        }
        print("<embed src=\"" + escape(f.getURI()) + "\" type=\"application/x-shockwave-flash\""
              + (f.getDestinationWidth() > 0 ? " width=\"" + f2s(f.getDestinationWidth()) + "pt\"" : "")
              + (f.getDestinationHeight() > 0 ? " height=\"" + f2s(f.getDestinationHeight()) + "pt\"" : "")
              + " />");
        break;
      }
      default:
        // Unknown chunk types are logged at level 4 and produce no output.
        Logger.log("Unknown chunk type " + c.getType(), 4);
    }
  }
}
