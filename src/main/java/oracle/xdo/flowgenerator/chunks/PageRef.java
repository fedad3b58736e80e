/*
 * Chunk pairing a link identifier with a font; both are stored as given and only read back through
 * getters.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

public class PageRef extends Chunk
{
    public static final String RCS_ID = "$Header$";
    private String mLinkID;
    private Font mFont;
    public PageRef(String linkID, Font font)
    {

        mType = Chunk.PAGEREF;
        mLinkID = linkID;
        mFont = font;
    }
    public String getLinkID()
    {
        return mLinkID;
    }
    public Font getFont()
    {
        return mFont;
    }


}
