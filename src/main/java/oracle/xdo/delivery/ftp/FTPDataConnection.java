/*
 * A data channel either sends a whole input stream or opens an output stream to be closed
 * afterwards.
 */
package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

interface FTPDataConnection
{
  public void transmit(InputStream is)
    throws IOException;
  public OutputStream open()
    throws IOException;
  public void close()
    throws IOException;
}
