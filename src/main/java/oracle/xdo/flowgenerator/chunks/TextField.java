package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

public class TextField extends Chunk
{
    public static final String RCS_ID = "$Header$";

    private String mFieldName = "";
    private String mDefaultText = "";
    private String mHelpText = "";
    private Font mFont;

    /**
     * Create a text field chunk
     *
     * @param fieldName Name of the field to be used in the generate flow
     */
    public TextField(String fieldName, String defaultText, Font forFont, String helpText)
    {
        // Field name, default text and help text start as empty strings, but all three are
        // overwritten with the arguments, so they can be null if callers pass null.
        mType = Chunk.TEXTFIELD;
        mFieldName = fieldName;
        mDefaultText = defaultText;
        mFont = forFont;
        mHelpText = helpText;
    }
    public String getFieldName()
    {
        return mFieldName;
    }
    public String getDefaultText()
    {
        return mDefaultText;
    }
    public Font getFont()
    {
        return mFont;
    }
    public String getHelpText()
    {
        return mHelpText;
    }
}
