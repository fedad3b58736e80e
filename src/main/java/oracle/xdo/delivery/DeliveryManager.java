package oracle.xdo.delivery;

import java.util.Hashtable;

/**
  * Creates delivery requests. Each request type has a request class and a handler class;
  * properties added to the manager are given to every request it creates, without overriding
  * the request's own.
  */
public class DeliveryManager
{
    /** request type, request class, handler class */
    private static final String[][] REQUEST_TYPES =
    {
        { "file", "oracle.xdo.delivery.file.FileDeliveryRequest",
                  "oracle.xdo.delivery.file.FileDeliveryRequestHandler" },
        { "ftp",  "oracle.xdo.delivery.ftp.FTPDeliveryRequest",
                  "oracle.xdo.delivery.ftp.FTPDeliveryRequestHandler" },
        { "sftp", "oracle.xdo.delivery.ssh2.SFTPDeliveryRequest",
                  "oracle.xdo.delivery.ssh2.SFTPDeliveryRequestHandler" },
        { "smtp", "oracle.xdo.delivery.smtp.SMTPDeliveryRequest",
                  "oracle.xdo.delivery.smtp.SMTPDeliveryRequestHandler" },
    };

    private Hashtable mProps = new Hashtable();

    public DeliveryManager()
    {
    }

    /**
      * Adds a property given to every request created afterwards.
      */
    public void addProperty( String pName, Object pValue )
    {
        mProps.put( pName, pValue );
    }

    /**
      * Creates a request of the given type ("file", "ftp", "sftp" or "smtp") with its handler.
      * @throws UndefinedRequestTypeException if the type is unknown.
      * @throws InvalidFactoryException if the request or its handler can't be created.
      */
    public DeliveryRequest createRequest( String pType ) throws DeliveryException
    {
        for( int i=0; i<REQUEST_TYPES.length; i++ )
        {
            if( !REQUEST_TYPES[i][0].equals( pType ) ) continue;
            AbstractDeliveryRequest req = null;
            try
            {
                req = (AbstractDeliveryRequest)Class.forName( REQUEST_TYPES[i][1] )
                        .getDeclaredConstructor().newInstance();
                req.setRequestHandler( (DeliveryRequestHandler)Class.forName( REQUEST_TYPES[i][2] )
                        .getDeclaredConstructor().newInstance() );
            }
            catch( Exception e )
            {
                DeliveryUtil.log( this, e, 5, mProps );
                throw new InvalidFactoryException( e );
            }
            req.addProperties( mProps, false );
            DeliveryUtil.log( this, "createRequest(): created a request of type "+pType, 1, mProps );
            return req;
        }
        throw new UndefinedRequestTypeException( "Undefined request type: "+pType );
    }
}
