package oracle.xdo.flowgenerator.chunks;

import java.util.Vector;

import oracle.xdo.flowgenerator.Font;

public class DropDownField extends Chunk
{
    private String mFieldName = "";
    private Vector mListItems;
    private int mDefaultValue = 0;
    private Font mFont;



    /**
     * Create a drop-down field chunk
     *
     * @param fieldName Name of the field to be used in the generate flow
     */
    public DropDownField(String fieldName, Vector listItems, int defaultListItem, Font forFont)
    {
        mType = DROPDOWN;
        mFieldName = fieldName;
        mListItems = listItems;
        // Stored as passed, without checking it against the size of listItems; the Vector itself
        // is kept by reference, so later changes to it show through getListItems.
        mDefaultValue = defaultListItem;
        mFont = forFont;





    }
    public String getFieldName()
    {
        return mFieldName;
    }
    public Vector getListItems()
    {
        return mListItems;
    }
    public int getDefaultValue()
    {
        return mDefaultValue;
    }
    public Font getFont()
    {
        return mFont;
    }
}
