package oracle.xdo.delivery;

/**
  * This exception is thrown when an invalid factory is trying to be used.
  * <p><i>This exception is NOT for "Invalid" property values. See UndefinedPropertyException
  * or InvalidPropertyValueException for more information.</i>
  */
public class InvalidFactoryException extends DeliveryException
{
    public static final String RCS_ID = "$Header$";
    
    /**
      * Default constructor.
      */    
    public InvalidFactoryException()
    {
    }

    /**
      * Constructor equivalent to Exception(String).
      */    
    public InvalidFactoryException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public InvalidFactoryException( Throwable e )
    {
        super( e );
    }
}
