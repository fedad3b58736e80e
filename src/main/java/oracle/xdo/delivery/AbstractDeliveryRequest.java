package oracle.xdo.delivery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * The common part of every delivery request: the property table, the document, the status
  * and the link to the request handler. A request type names its mandatory and optional
  * properties.
  */
public abstract class AbstractDeliveryRequest implements DeliveryRequest, CommonPropertyDefinitions
{
    private Hashtable              mProps = new Hashtable();
    private DeliveryRequestHandler mHandler = null;
    private int                    mStatus = -1;
    private String                 mStatusMessage = null;
    private File                   mTempFile = null;
    private OutputStream           mDocumentOut = null;

    public AbstractDeliveryRequest()
    {
    }

    /**
      * @return the names of the properties that must be set before submit().
      */
    public abstract String[] getMandatoryProperties();

    /**
      * @return the names of the properties that may be set.
      */
    public abstract String[] getOptionalProperties();

    public void setRequestHandler( DeliveryRequestHandler pHandler )
    {
        mHandler = pHandler;
    }

    public DeliveryRequestHandler getRequestHandler()
    {
        return mHandler;
    }

    public void addProperties( Hashtable pProperties )
    {
        addProperties( pProperties, true );
    }

    public void addProperties( Hashtable pProperties, boolean pOverride )
    {
        if( pProperties==null ) return;
        Enumeration e = pProperties.keys();
        while( e.hasMoreElements() )
        {
            Object key = e.nextElement();
            if( pOverride || !mProps.containsKey( key ) )
                mProps.put( key, pProperties.get( key ) );
        }
    }

    public void addProperty( String pName, Object pValue )
    {
        mProps.put( pName, pValue );
    }

    public Object getProperty( String pOID )
    {
        return mProps.get( pOID );
    }

    public Hashtable getProperties()
    {
        return mProps;
    }

    public void removeProperty( String pOID )
    {
        mProps.remove( pOID );
    }

    public int getIntegerProperty( String pOID )
    {
        return getIntegerProperty( pOID, 0 );
    }

    public int getIntegerProperty( String pOID, int pDefaultValue )
    {
        Object o = mProps.get( pOID );
        return o==null ? pDefaultValue : DeliveryUtil.intValue( o );
    }

    public boolean getBooleanProperty( String pOID )
    {
        return getBooleanProperty( pOID, false );
    }

    public boolean getBooleanProperty( String pOID, boolean pDefaultValue )
    {
        Object o = mProps.get( pOID );
        return o==null ? pDefaultValue : DeliveryUtil.booleanValue( o );
    }

    public String getStringProperty( String pOID )
    {
        Object o = mProps.get( pOID );
        return o==null ? null : o.toString();
    }

    /**
      * Checks that every mandatory property and the document are set. Properties the request
      * type does not list are let through.
      */
    public void validateProperties() throws MissingRequiredPropertyException,
                                            InvalidPropertyValueException, UndefinedPropertyException
    {
        StringBuffer missing = new StringBuffer();
        String[] mandatory = getMandatoryProperties();

        for( int i=0; mandatory!=null && i<mandatory.length; i++ )
        {
            if( mProps.get( mandatory[i] )==null )
                missing.append( missing.length()==0 ? "" : ", " ).append( mandatory[i] );
        }
        if( mProps.get( CONTENT )==null )
            missing.append( missing.length()==0 ? "" : ", " ).append( CONTENT );

        if( missing.length()>0 )
            throw new MissingRequiredPropertyException( "Missing required properties: "+missing );
    }

    public void setDocument( String pFileName ) throws DeliveryException
    {
        try
        {
            addProperty( CONTENT, new BufferedInputStream( new FileInputStream( pFileName ) ) );
        }
        catch( IOException e )
        {
            throw new DeliveryException( e );
        }
    }

    /**
      * The document is written to a temporary file, in TEMP_DIR if set, and read back at submit().
      */
    public OutputStream getDocumentOutputStream() throws DeliveryException
    {
        if( mDocumentOut!=null ) return mDocumentOut;
        try
        {
            String dir = getStringProperty( TEMP_DIR );
            mTempFile = File.createTempFile( "xdodlv", ".tmp", dir==null ? null : new File( dir ) );
            mDocumentOut = new BufferedOutputStream( new FileOutputStream( mTempFile ) );
            DeliveryUtil.log( this, "getDocumentOutputStream(): temporary file "+mTempFile, 1, mProps );
            return mDocumentOut;
        }
        catch( IOException e )
        {
            throw new DeliveryException( e );
        }
    }

    public void submit() throws DeliveryException
    {
        if( mDocumentOut!=null )
        {
            try
            {
                mDocumentOut.close();
                mDocumentOut = null;
                addProperty( CONTENT, new BufferedInputStream( new FileInputStream( mTempFile ) ) );
            }
            catch( IOException e )
            {
                throw new DeliveryException( e );
            }
        }
        validateProperties();
        DeliveryUtil.log( this, "submit(): handing the request to "+mHandler, 1, mProps );
        mHandler.submitRequest( this );
    }

    public void close() throws DeliveryException
    {
        try
        {
            if( mDocumentOut!=null ) mDocumentOut.close();
            Object in = mProps.remove( CONTENT );
            if( in instanceof InputStream ) ((InputStream)in).close();
        }
        catch( IOException e )
        {
            throw new DeliveryException( e );
        }
        finally
        {
            mDocumentOut = null;
            if( mTempFile!=null ) mTempFile.delete();
            mTempFile = null;
        }
    }

    public void setStatus( int pStatus )
    {
        mStatus = pStatus;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public void setStatusMessage( String pMessage )
    {
        mStatusMessage = pMessage;
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    public void updateStatus() throws DeliveryException
    {
        mHandler.updateRequestStatus( this );
    }
}
