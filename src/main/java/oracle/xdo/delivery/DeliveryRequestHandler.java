package oracle.xdo.delivery;

/**
  * A delivery request handler carries out the delivery of a request over one channel
  * (file, FTP, SFTP, e-mail ...). The DeliveryManager attaches one to every request it creates.
  */
public interface DeliveryRequestHandler
{
    /**
      * Delivers the document of the request. The handler records the outcome with the
      * request's setStatus()/setStatusMessage().
      * @param pRequest the request to deliver.
      */
    public void submitRequest( DeliveryRequest pRequest ) throws DeliveryException;

    /**
      * Checks the destination again and records the result as the request's status.
      * @param pRequest a request submitted before.
      */
    public void updateRequestStatus( DeliveryRequest pRequest ) throws DeliveryException;
}
