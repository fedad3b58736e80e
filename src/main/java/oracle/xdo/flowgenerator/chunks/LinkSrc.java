package oracle.xdo.flowgenerator.chunks;

/**
 * Start or end marker of a link source keyed by linkID; the type is stored without checking it
 * against START and END.
 */
public class LinkSrc extends Chunk
{
    public static final String RCS_ID = "$Header$";
    public static final int START = 0;
    public static final int END    = 1;
    private String mLinkID;
    private int mLinkType;

    /**
     * Link source chunk constructor
     *
     * @param linkID A string unique to the document
     * @param type LinkSrc.START or LinkSrc.END
     */

    public LinkSrc(String linkID, int type)
    {
        mType = Chunk.LINKSRC;
        mLinkID = linkID;
        mLinkType = type;
    }
    public String getLinkID()
    {
        return mLinkID;
    }
    public int getLinkType()
    {
        return mLinkType;
    }

}
