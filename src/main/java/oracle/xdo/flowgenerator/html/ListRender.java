package oracle.xdo.flowgenerator.html;

import java.util.Vector;

import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.common.TmpWriter;
import oracle.xdo.flowgenerator.html.table.TableRender;

/**
 * ListRender.java
 *    List to HTML renderer
 */
public class ListRender extends Render
{
    public static final String RCS_ID = "$Header$";

    public static final int TYPE_DISC    = 0;
    public static final int TYPE_DECIMAL = 1;
    public static final int TYPE_OTHER   = 2;

    private TableRender mTableRender;
    private ParagraphRender mParaRender;

    public ListRender(TmpWriter out,
            TableRender tableRender, HTMLGenProps props, CSS css, String locale)
    {
        mOut = out;
        mTableRender = tableRender;
        mProps = props;
        mCSS = css;
        mParaRender = tableRender.getParagraphRender();
        mLocale = locale;
    }

    /**
        Extracts the list label string value from the given list item.

        @param item list item whose label is required.

        @return String representation of the list label.
    */
    private String getLabelString(ListItem item)
    {
        Vector vec   = item.getListLabel().getContents();
        String label;

        if (vec.size() == 0) return "";

        Chunk c = (Chunk) vec.elementAt(0);
        if (c instanceof Text)
            label = ((Text)c).getText();
        else
            label = "";
        return (label);
    }

    /**
        Determines the list type from the label of its first item.

        @param list list whose type is to be checked.

        @return TYPE_DECIMAL, TYPE_DISC or TYPE_OTHER.
    */
    private int checkListType(List list)
    {
        Vector listItems = list.getListItems();
        if (listItems.isEmpty()) return TYPE_OTHER;

        ListItem item = (ListItem) listItems.elementAt(0);

        String label = getLabelString(item);

        if (label.equals("1.")) return TYPE_DECIMAL;
        if (label.equals("\u00b7")) return TYPE_DISC;

        return TYPE_OTHER;
    }

    /**
        Renders the list.

        @param list list to be rendered.
        @param listType type of the list.
    */
    private void renderList(List list, int listType)
    {
        float spaceBefore = list.getSpaceBefore();
        float spaceAfter  = list.getSpaceAfter();
        list.getStartMargin();
        list.getEndMargin();

        StringBuffer style = new StringBuffer();

        if (spaceBefore < 0) spaceBefore = 0;
        if (spaceAfter  < 0) spaceAfter  = 0;

        style.append("margin-top: " + f2s(spaceBefore) + "pt;");
        style.append("margin-bottom: " + f2s(spaceAfter) + "pt;");

        switch (listType)
        {
            case TYPE_DISC   :
                println("<ul" + styleString(style) + ">");
                break;
            case TYPE_DECIMAL:
                println("<ol" + styleString(style) + ">");
                break;
        }

        Vector listItems = list.getListItems();
        for (int i = 0; i < listItems.size(); i++)
        {
            print("<li>");

            ListItem item = (ListItem) listItems.elementAt(i);
            item.getListLabel();
            Vector paras = item.getListBody();

            for (int j = 0; j < paras.size(); j++)
            {
                Paragraph para = (Paragraph) paras.elementAt(j);

                para.setFirstLineIndent(0);
                para.setStartMargin(0);
                para.setEndMargin(0);

                para.setSpaceBefore(0);
                para.setSpaceAfter(0);

                mParaRender.render(para);
            }
            println("</li>");
        }

        switch (listType)
        {
            case TYPE_DISC   :
                print("</ul>");
                break;
            case TYPE_DECIMAL:
                print("</ol>");
                break;
        }
    }

    /**
        Renders the supplied list.

        @param list list to be rendered.
    */
    public void render(List list)
    {
        int listType = checkListType(list);

        switch (listType)
        {
            case TYPE_DECIMAL   :
            case TYPE_DISC      :
                renderList(list, listType);
                break;

            case TYPE_OTHER     :
                // Any other list is rendered as UL.
                renderList(list, TYPE_DISC);
                break;
        }
    }
}
