package oracle.xdo.flowgenerator.chunks;

/**
 * Start or end marker of a link destination keyed by linkID; the type is stored without checking
 * it against START and END.
 */
public class LinkDest extends Chunk
{
    public static final String RCS_ID = "$Header$";
    public static final int START = 0;
    public static final int END    = 1;
    private String mLinkID;
    private int mLinkType;

    /**
     * Link destination chunk constructor
     *
     * @param linkID A string unique to the document
     * @param type LinkDest.START or LinkDest.END
     */

    public LinkDest(String linkID, int type)
    {
        mType = Chunk.LINKDEST;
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
