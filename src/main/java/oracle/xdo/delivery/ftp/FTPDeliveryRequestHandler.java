/*
 * Uploads a request's content stream to an FTP server and later confirms the upload by looking up
 * the remote file's size. submitRequest expands the filename property with the current date and
 * stores it back. It then logs in, rejects non-ASCII names when the server lacks UTF-8, streams
 * the content over a data connection and records a status code and message. updateRequestStatus
 * logs in again with the same properties and sets its status from checkFile's result. IOExceptions
 * become status 11 with the stack trace as the message instead of being thrown.
 */
package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

public class FTPDeliveryRequestHandler implements DeliveryRequestHandler
  ,FTPPropertyDefinitions
{
  public void submitRequest(DeliveryRequest pRequest)
    throws DeliveryException
  {
    DeliveryUtil.log(this, "submitRequest(): Called", 1, pRequest.getProperties());

    FTPDeliveryRequest request = (FTPDeliveryRequest)pRequest;
    FTPClient client = null;
    OutputStream out = null;;
    InputStream in = null;

    try
    {
      // Status 15 is recorded before any network work; every later path that completes or hits an
      // IOException replaces it.
      request.setStatus(15);

      // 21 is passed as the default port.
      int port = request.getIntegerProperty( "PORT:Integer", 21 ) ;

      String host = request.getStringProperty( "HOST:String" );
      String un = request.getStringProperty( "USERNAME:String" );
      String pw = request.getStringProperty( "PASSWORD:String" );
      String dir = request.getStringProperty( "FTP_REMOTE_DIRECTORY:String" );
      // The filename property is passed through StringUtil.format with the current date; the formed
      // name replaces the property, so updateRequestStatus() checks the name that was stored.
      String file = StringUtil.format( request.getStringProperty( "FTP_REMOTE_FILENAME:String" ), new Date() );
      request.addProperty( "FTP_REMOTE_FILENAME:String", file );

      // Defaults are binary true and passive false, so a request without these keys uploads in
      // binary over an active data connection.
      boolean binary = request.getBooleanProperty( "FTP_BINARY_MODE:String", true );
      boolean pasvMode = request.getBooleanProperty( "FTP_PASSIVE_MODE:String", false );

      // The password is masked as **** in this log line.
      DeliveryUtil.log(this, "submitRequest(): Opening connection : ["
        + host + "][" + port + "][" + un + "][****]["
          + dir + "][" + file + "][" + binary + "]",
        1, request.getProperties());

      client = new FTPClient(host, port, un, pw);

      // A failed login returns with status 16 and does not throw; the finally block still runs its
      // cleanup.
      if (!client.connect())
      {
        request.setStatus(16);
        request.setStatusMessage("Login failed. Username or password was incorrect.");
        return;
      }

      // check if UTF-8 is supported.
      if (!client.isUTF8Supported())
      {
        // Without UTF-8 on the server, a name passes only if DeliveryUtil.isAscii accepts it; e.g.
        // a directory named "données" stops here with status 16 before any data is sent.
        if (!DeliveryUtil.isAscii(dir))
        {
          request.setStatus(16);
          request.setStatusMessage("Directory name [" + dir
            + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
          return;
        }

        if (!DeliveryUtil.isAscii(file))
        {
          request.setStatus(16);
          request.setStatusMessage("File name [" + file
            + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
          return;
        }
      }

      DeliveryUtil.log(this, "submitRequest(): Sending file : [REMOTE_DIRECTORY]=["
        + dir + "], [REMOTE_FILENAME]=[" + file + "]",
        1, request.getProperties());

      out = client.openDataConnection(dir, file, binary, pasvMode);
      in = (InputStream) request.getProperty("CONTENT:InputStream");

      // readWrite copies the content stream to the data connection and returns the byte count used
      // in the log line and the status message.
      int len = DeliveryUtil.readWrite( in, out );

      DeliveryUtil.log(this, "submitRequest(): " + len + " bytes have sent to the server.",
        1, request.getProperties());

      // The data connection is closed before logging out, and status 0 is set only after both
      // calls return.
      client.closeDataConnection();

      client.close();

      request.setStatus(0);
      request.setStatusMessage("Sent successfully (" + len + " bytes)");

      DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()",
        1, request.getProperties());
    }
    catch (IOException e)
    {
      request.setStatus(11);
      request.setStatusMessage(DeliveryUtil.getStackTrace(e));
    }
    finally
    {
      // Cleanup closes the stream and client again and ignores every failure, including on objects
      // already closed or never created.
      try
      {
        out.close();
      }
      catch(Exception e)
      {
      }
      try
      {
        client.close();
      }
      catch(Exception e)
      {
      }
      finally
      {
        client = null;
        out = null;
        in = null;
      }
    }
  }

  public void updateRequestStatus(DeliveryRequest pRequest)
    throws DeliveryException
  {
    DeliveryUtil.log(this, "updateRequestStatus(): Called",
      1, pRequest.getProperties());

    int size = -1;
    FTPDeliveryRequest request = (FTPDeliveryRequest)pRequest;
    FTPClient client = null;

    try
    {
      String server = request.getStringProperty( "HOST:String" );
      int port = request.getIntegerProperty( "PORT:Integer", 21 );
      String un = request.getStringProperty( "USERNAME:String" );
      String pw = request.getStringProperty( "PASSWORD:String" );

	  client = new FTPClient(server, port, un, pw);

      if (!client.connect())
      {
        request.setStatus(16);
        request.setStatusMessage("Login failed. Username or password was incorrect.");
        return;
      }

      // check if UTF-8 is supported.
      if (!client.isUTF8Supported())
      {
        if (!DeliveryUtil.isAscii(pRequest.getStringProperty( "FTP_REMOTE_DIRECTORY:String" )))
        {
          request.setStatus(16);
          request.setStatusMessage("Directory name ["
            + pRequest.getStringProperty( "FTP_REMOTE_DIRECTORY:String" )
            + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
          return;
        }

        if (!DeliveryUtil.isAscii(pRequest.getStringProperty( "FTP_REMOTE_FILENAME:String" )))
        {
          request.setStatus(16);
          request.setStatusMessage("File name ["
            + pRequest.getStringProperty( "FTP_REMOTE_FILENAME:String" )
            + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
          return;
        }
      }

      // Uses the filename as submitRequest() formed it.
      size = client.checkFile(pRequest.getStringProperty("FTP_REMOTE_DIRECTORY:String"),
        pRequest.getStringProperty( "FTP_REMOTE_FILENAME:String" ));

      client.close();
    }
    catch (IOException e)
    {
      request.setStatus(11);
      request.setStatusMessage(DeliveryUtil.getStackTrace(e));
    }
    finally
    {
      try
      {
        client.close();
      }
      catch(Exception e)
      {
      }
      finally
      {
        client = null;
      }
    }

    // After an IOException, size is still -1, so the status 11 set in the catch is replaced by 12
    // here. An early return after a login or name check skips this block.
    if (size == -1) // file not found
    {
      request.setStatus(12);
      request.setStatusMessage("No such file found on the server. The delivery request seems failed.");
    }
    else
    {
      // Any size other than -1, including 0 for an empty file, counts as delivered.
      request.setStatus(0);
      request.setStatusMessage("Sent successfully. (" + size + " bytes)");

      DeliveryUtil.log(this, "updateRequestStatus(): Delivered file found on the server. ("
        + pRequest.getStringProperty("FTP_REMOTE_FILENAME:String") + ": " + size + " bytes)",
        1, pRequest.getProperties());
    }

    DeliveryUtil.log(this, "updateRequestStatus(): Exiting updateRequestStatus()",
        1, pRequest.getProperties());
  }
}
