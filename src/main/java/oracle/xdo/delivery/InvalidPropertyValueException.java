package oracle.xdo.delivery;

/**
  * This exception is thrown when an invalid value is fed to Property.
  * <p><i>This exception is different from MissingRequiredPropertyException which is
  * thrown only when a required property is missing.</i>
  */
public class InvalidPropertyValueException extends DeliveryException
{
    public static final String RCS_ID = "$Header$";
    
    /**
      * Constructor equivalent to Exception(String).
      */    
    public InvalidPropertyValueException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public InvalidPropertyValueException( Throwable e )
    {
        super( e );
    }

    /**
      * Default constructor.
      */    
    public InvalidPropertyValueException()
    {
    }
}
