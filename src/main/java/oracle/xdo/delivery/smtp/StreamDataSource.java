package oracle.xdo.delivery.smtp;

import javax.mail.util.ByteArrayDataSource;

/**
 * A DataSource over the bytes of an attachment, with its content type.
 */
public class StreamDataSource extends ByteArrayDataSource
{
  public StreamDataSource(byte[] pData, String pContentType)
  {
    super(pData, pContentType);
  }
}
