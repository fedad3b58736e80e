package oracle.xdo.delivery;

/**
  * The base exception of the delivery framework. Every error a delivery request or a
  * delivery request handler reports is a DeliveryException or one of its subclasses.
  */
public class DeliveryException extends Exception
{
    /**
      * Default constructor.
      */
    public DeliveryException()
    {
        super();
    }

    /**
      * Constructor equivalent to Exception(String).
      */
    public DeliveryException( String message )
    {
        super( message );
    }

    /**
      * Constructor with a Throwable as an argument.
      */
    public DeliveryException( Throwable e )
    {
        super( e );
    }
}
