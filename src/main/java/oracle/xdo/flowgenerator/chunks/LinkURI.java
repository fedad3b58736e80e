/*
 * Chunk marking where a URI hyperlink starts or ends, via START or END, with an optional target.
 */
package oracle.xdo.flowgenerator.chunks;

public class LinkURI extends Chunk
{
    public static final String RCS_ID = "$Header$";

    public static final int START = 0;
    public static final int END = 1;
    private int mLinkType;
    private String mURI;
    private String mTarget;

    /**
     * The two-argument form leaves the target null, so getTarget returns null unless the
     * three-argument constructor supplied one.
     */
    public LinkURI(String uri, int type)
    {
        mType = Chunk.LINKURI;
        mURI = uri;
        mTarget = null;
        mLinkType = type;
    }
    public LinkURI(String uri, String target, int type)
    {
        mType = Chunk.LINKURI;
        mURI = uri;
        mTarget = target;
        mLinkType = type;
    }
    public String getURI()
    {
        return mURI;
    }
    public int getLinkType()
    {
        return mLinkType;
    }
    public String getTarget()
    {
        return mTarget;
    }


}
