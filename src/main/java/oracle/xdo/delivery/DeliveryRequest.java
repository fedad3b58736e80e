package oracle.xdo.delivery;

import java.io.OutputStream;

/**
  * A delivery request: a document and the properties that say where and how it goes.
  * Requests are created by DeliveryManager.createRequest().
  */
public interface DeliveryRequest extends PropertyHandler
{
    /**
      * Sets the document to deliver by its file name.
      * @param pFileName path of the document.
      */
    public void setDocument( String pFileName ) throws DeliveryException;

    /**
      * Returns a stream the document can be written to in place of setDocument().
      * The document is complete when submit() is called.
      */
    public OutputStream getDocumentOutputStream() throws DeliveryException;

    /**
      * Validates the properties and hands the request to its handler.
      */
    public void submit() throws DeliveryException;

    /**
      * Releases the document and its temporary file.
      */
    public void close() throws DeliveryException;

    /**
      * Returns the status the handler recorded: 0 is success, -1 means not submitted yet.
      */
    public int getStatus();

    /**
      * Returns the message the handler recorded with the status.
      */
    public String getStatusMessage();

    /**
      * Asks the handler to check the delivery again and update the status.
      */
    public void updateStatus() throws DeliveryException;
}
