/*
 * Runnable example that sets the XDO_TOP system property, creates a "file" delivery request
 * through DeliveryManager, gives it a source document and a destination path, submits it and
 * closes it.
 */
package oracle.xdo.delivery.file;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;

public class FileDeliverySample
{
  @SuppressWarnings("dontuse")
  public static final String RCS_ID = "$Header$";

  public static void main(String[] args) throws Exception
  {
    System.getProperties().put("XDO_TOP", "h:/xdo");
    
    DeliveryManager dm = new DeliveryManager();

    DeliveryRequest req = dm.createRequest("file");

    req.addProperty("file_destination:String", "d:/tmp/fileDelivery/a.xml.copied");
    req.setDocument("D:/tmp/fileDelivery/a.xml");

    req.submit();

    req.close();
  }
}
