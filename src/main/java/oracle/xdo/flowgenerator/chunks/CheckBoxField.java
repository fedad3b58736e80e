package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

/**
 * Check box form field chunk; the checked flag given at construction is what getDefaultValue
 * returns as the field's initial state.
 */
public class CheckBoxField extends Chunk
{
    private String mFieldName = "";
    private boolean mChecked = false;
    private Font mFont;

    /**
     * Create a check box field chunk
     *
     * @param fieldName Name of the field to be used in the generate flow
     */
    public CheckBoxField(String fieldName, boolean checked, Font forFont)
    {
        mType = CHECKBOX;
        mFieldName = fieldName;
        mChecked = checked;
        mFont = forFont;
    }
    public String getFieldName()
    {
        return mFieldName;
    }
    public boolean getDefaultValue()
    {
        return mChecked;
    }
    public Font getFont()
    {
        return mFont;
    }
}
