package oracle.xdo.delivery;

/**
  * This exception is thrown when an undefined request type is used.
  */
public class UndefinedRequestTypeException extends DeliveryException
{
    public static final String RCS_ID = "$Header$";
    
    /**
      * Default constructor.
      */    
    public UndefinedRequestTypeException()
    {
    }

    /**
      * Constructor equivalent to Exception(String).
      */    
    public UndefinedRequestTypeException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public UndefinedRequestTypeException( Throwable e )
    {
        super( e );
    }
}
