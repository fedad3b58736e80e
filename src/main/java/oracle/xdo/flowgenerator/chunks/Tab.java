/*
 * Tab chunk that carries only a font, stored as given alongside the TAB type code.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

public class Tab extends Chunk
{
    public static final String RCS_ID = "$Header$";

    private Font mFont;

    public Tab(Font font)
    {
        mFont = font;
        mType = Chunk.TAB;
    }
    public Font getFont()
    {
        return mFont;
    }


}
