/*
 * Leader chunk holding a style code; the constructor stores any int without checking it against
 * STYLE_DOTS.
 */
package oracle.xdo.flowgenerator.chunks;

public class Leader extends Chunk
{
    public static final String RCS_ID = "$Header$";

    public static final int STYLE_DOTS = 0; // currently only one style
    private int mStyle;

    public Leader(int style)
    {

        mType = Chunk.LEADER;
        mStyle = style;
    }

    public int getStyle()
    {
        return mStyle;
    }

}
