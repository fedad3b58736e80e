package oracle.xdo.delivery;

/**
  * This exception is thrown when missing properties are found.
  * The caller should throw this exception only when there is ONE
  * ore more missing property which is required for the operation.
  * <p><i>This exception is different from InvalidPropertyValueException which is
  * thrown only when a property is 'defined' but has an invalid value.</i>
  */
public class MissingRequiredPropertyException extends DeliveryException
{
    public static final String RCS_ID = "$Header$";
    
    /**
      * Constructor equivalent to Exception(String).
      */    
    public MissingRequiredPropertyException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public MissingRequiredPropertyException( Throwable e )
    {
        super( e );
    }

    /**
      * Default constructor.
      */    
    public MissingRequiredPropertyException()
    {
    }
}
