package oracle.xdo.delivery;

/**
  * This exception is thrown when an undefined property is used.
  * A defined property is a property that is officially found in
  * some implementations of delivery. An undefined property is a property
  * that is not found in any of the oficially supported implementations.
  */
public class UndefinedPropertyException extends DeliveryException
{
    public static final String RCS_ID = "$Header$";

    /**
      * Constructor equivalent to Exception(String).
      */    
    public UndefinedPropertyException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public UndefinedPropertyException( Throwable e )
    {
        super( e );
    }

    /**
      * Default constructor.
      */    
    public UndefinedPropertyException()
    {
    }
}
