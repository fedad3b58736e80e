/*
 * Text run chunk combining a string with its font and vertical alignment.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.VerticalAlign;

public class Text extends Chunk
{
    public static final String RCS_ID = "$Header$";


    private Font mFont;
    private String mText;
    private VerticalAlign mVAlign;

    public Text(String text, Font font, VerticalAlign vAlign)
    {
        mType = Chunk.TEXT;
        // Copying through new String throws NullPointerException when text is null, so a Text
        // chunk never holds a null string.
        mText = new String(text);
        mFont = font;
        mVAlign = vAlign;
    }

    public String getText()
    {
        return mText;
    }

    public Font getFont()
    {
        return mFont;
    }
    public VerticalAlign getVAlign()
    {
        return mVAlign;
    }

}
