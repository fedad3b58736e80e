/*
 * Copies a request's content stream into a local file named by its file_destination:String
 * property and records a status code on the request. submitRequest writes the file and sets status
 * 0; on an IOException it sets 19 and throws a DeliveryException. updateRequestStatus later sets 0
 * or 11 depending on whether that path exists.
 */
package oracle.xdo.delivery.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;

public class FileDeliveryRequestHandler implements DeliveryRequestHandler
{
  @SuppressWarnings("dontuse")
  public static final String RCS_ID = "$Header$";

  public void submitRequest(DeliveryRequest pRequest)
    throws DeliveryException
  {
    FileDeliveryRequest request = (FileDeliveryRequest)pRequest;
    OutputStream out = null;;
    InputStream in = null;

    try
    {
      String filename
        = request.getStringProperty("file_destination:String");
      out = new BufferedOutputStream(new FileOutputStream(filename));
      in = (InputStream) request.getProperty("CONTENT:InputStream");

      // Copies in 8 KB chunks; read returns -1 at end of stream, and each write passes only the
      // len bytes just read.
      byte[] buf = new byte[8*1024];
      int len = 0;
      while ((len = in.read(buf)) != -1)
      {
          out.write(buf, 0, len);
      }
      out.flush();
      out.close();

      // Status 0 is set only after the whole stream has been written, flushed and closed.
      request.setStatus(0);
    }
    catch (IOException e)
    {
      request.setStatus(19);
      throw new DeliveryException(e);
    }
    finally
    {
      try
      {
        out.close();;
      }
      catch(Exception e)
      {
      }
      finally
      {
        out = null;;
        in = null;
      }
    }
  }

  public void updateRequestStatus(DeliveryRequest pRequest)
    throws DeliveryException
  {
    FileDeliveryRequest request = (FileDeliveryRequest)pRequest;
    String filename
      = (String)request.getProperty("file_destination:String");
    File f = new File(filename);

    // Only existence is checked, so an empty or partly written file at the path still yields
    // status 0.
    if (f.exists())
    {
      request.setStatus(0);
    }
    else
    {
      request.setStatus(11);
    }
  }
}
