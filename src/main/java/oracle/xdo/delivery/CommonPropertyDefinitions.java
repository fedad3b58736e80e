package oracle.xdo.delivery;

/**
  * Property names shared by every request type. Each key ends with its value type after the colon.
  */
public interface CommonPropertyDefinitions
{
    /** The document to deliver, as set by setDocument() or getDocumentOutputStream(). */
    public static final String CONTENT = "CONTENT:InputStream";

    /** Directory for the temporary file behind getDocumentOutputStream(). */
    public static final String TEMP_DIR = "TEMP_DIR:String";

    /** Whether the document is buffered before delivery. */
    public static final String BUFFERING_MODE = "BUFFERING_MODE:Boolean";

    /** An XDOLog that receives the messages of the request in place of the Logger. */
    public static final String LOG_INSTANCE = "LOG_INSTANCE:XDOLog";
}
