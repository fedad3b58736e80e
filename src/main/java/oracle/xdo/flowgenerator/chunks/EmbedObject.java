package oracle.xdo.flowgenerator.chunks;

/**
 * Chunk that embeds an external object by URI, with an optional plugin page and MIME type.
 */
public class EmbedObject extends Chunk
{
    public static final String RCS_ID = "$Header$";

    String mURI; // URI of object to be embedded
    String mPluginSpace; // URI to plugin to e.g. view object
    String mMimeType; // MIME Type to use for embedding object

    /**
     * Both start at -1 but the constructor always overwrites them, so -1 appears only if a caller
     * passes it.
     */
    float mWidth = -1.0f; // width of object in points
    float mHeight = -1.0f; // height of object in points


    public EmbedObject(String URI, float width, float height, String pluginPage, String mimetype)
    {
        mType = Chunk.EMBEDOBJECT;
        mURI = URI;
        mWidth = width;
        mHeight = height;
        mPluginSpace = pluginPage; // may be null
        mMimeType = mimetype; //may be null

    }
    public float getHeight()
    {
        return mHeight;
    }
    public String getPluginSpace()
    {
        return mPluginSpace;
    }
    public String getURI()
    {
        return mURI;
    }
    public float getWidth()
    {
        return mWidth;
    }
    public String getMimeType()
    {
        return mMimeType;
    }


}
