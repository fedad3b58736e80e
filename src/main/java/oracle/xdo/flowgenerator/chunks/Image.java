/*
 * Image chunk that draws from either a URI or a byte array, with a destination size, alt text,
 * vertical alignment and border; each constructor fills one source and nulls the other.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.VerticalAlign;

public class Image extends Chunk
{
    public static final String RCS_ID = "$Header$";

    private String mURI = null;
    private byte[] mData = null; //may use either or
    /**
     * Both constructors overwrite the -1 defaults, so the getters return whatever size the caller
     * passed.
     */
    private float mWidth = -1.0f;
    private float mHeight = -1.0f;
    private String mAltStr = null;
    private VerticalAlign mVAlign = null;
    private FlowGenBorder mBorder = null;

    /**
     * Every argument besides the source is stored without checks; null alt, align or border values
     * are kept and returned as they are.
     */
    public Image(String uri, float dstwidth, float dstheight, String alt, VerticalAlign align, FlowGenBorder b)
    {
        mType = Chunk.IMAGE;
        mURI = uri;
        mData = null;
        mWidth = dstwidth;
        mHeight = dstheight;
        mAltStr = alt;
        mVAlign = align;
        mBorder = b;
    }

    public Image(byte[] data, float dstwidth, float dstheight, String alt, VerticalAlign align, FlowGenBorder b)
    {
        mType = Chunk.IMAGE;
        mURI = null;
        mData = data;
        mWidth = dstwidth;
        mHeight = dstheight;
        mAltStr = alt;
        mVAlign = align;
        mBorder = b;
    }
    public String getURI()
    {
        return mURI;
    }
    public byte[] getData()
    {
        return mData;
    }
    public String getAlt()
    {
        return mAltStr;
    }
    public float getDestinationWidth()
    {
        return mWidth;
    }
    public float getDestinationHeight()
    {
        return mHeight;
    }
    public VerticalAlign getVerticalAlign()
    {
        return mVAlign;
    }
    public FlowGenBorder getBorder()
    {
        return mBorder;
    }
}
