/*
 * Flash content chunk whose source is either a URI or an in-memory byte array, paired with a
 * destination width and height.
 */
package oracle.xdo.flowgenerator.chunks;

public class FlashObject extends Chunk
{
    private String mURI = null;
    private byte[] mData = null;
    private float mWidth = -1.0f;
    private float mHeight = -1.0f;

    /**
     * URI form; getData returns null here, and the byte-array constructor does the reverse, so a
     * caller can check which getter is non-null to find the source.
     */
    public FlashObject(String pURI, float pWidth, float pHeight)
    {
        mType = Chunk.FLASH;
        mURI = pURI;
        mData = null;
        mWidth = pWidth;
        mHeight = pHeight;
    }
    public FlashObject(byte[] pData, float pWidth, float pHeight)
    {
        mType = Chunk.FLASH;
        mURI = null;
        mData = pData;
        mWidth = pWidth;
        mHeight = pHeight;
    }
    public String getURI()
    {
        return mURI;
    }
    public byte[] getData()
    {
        return mData;
    }
    public float getDestinationWidth()
    {
        return mWidth;
    }
    public float getDestinationHeight()
    {
        return mHeight;
    }
}
