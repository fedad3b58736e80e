package oracle.xdo.delivery.ftp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import oracle.xdo.common.log.Logger;

/**
 * Class that manages Data connection in PASV (passive) mode.
 * <p>
 * This class behaves as <code>Socket</code> connected to the FTP server at the
 * port announced by the server in its reply to the PASV command.
 * <p>
 * Data is sent either with <code>transmit()</code> or through the stream
 * returned by <code>open()</code>. After data transfer is finished, this should be closed.
 */
class FTPPasvDataConnection extends Socket implements FTPDataConnection
{
  int _timeout = 0;
  OutputStream   _out = null;
  public FTPPasvDataConnection(InetAddress host, int port) throws IOException
  {
    super(host,port);
    
    Logger.log("Data connection opened: host=" + getInetAddress().getHostAddress() + ",port=" + port, 1);

    /* default timeout is 60000 msec */
    setSoTimeout(60 * 1000);
  }

  public FTPPasvDataConnection(InetAddress host, int port, int timeout) throws IOException
  {
    super(host,port);
    Logger.log("Data connection opened: host=" + getInetAddress().getHostAddress() + ",port=" + port, 1);

    setSoTimeout(timeout);
  }

  /**
   *  Transmit the contents of the input stream.
   *
   *  @param is InputStream that incorporates the file content.
   *  @throws IOException Thrown if file transfer failed.
   */
  public void transmit(InputStream is) throws IOException
  {
    OutputStream os = new BufferedOutputStream(getOutputStream());
    byte [] buffer = new byte[16384];

    int i;
    while((i=is.read(buffer)) >= 0)
      os.write(buffer, 0, i);
    try{
        is.close();
    }catch(Exception ex){
        // ignore
    }
    try{
        os.flush();
        os.close();
        super.close();
    }catch(Exception ex){
      ex.printStackTrace();
      closeAndRethrow(ex);
    }
  }

  public OutputStream open() throws IOException
  {
    _out = new BufferedOutputStream(getOutputStream());
    return _out;
  }

  /** Closes this instance. This method should be called alway when finished.
   *  Failing to call this method will let the connection open.
   *  This causes resource leak. */
  public void close() throws IOException
  {
    try{
        if(_out != null){
          _out.flush();
          _out.close();
        }
        super.close();
    }catch(Exception ex){
      closeAndRethrow(ex);
    }
  }

  /** Closes the socket after a failed flush or close, and passes the failure on as an IOException. */
  private void closeAndRethrow(Exception ex) throws IOException
  {
    try{
      super.close();
    }catch(IOException e){
      // ignore
    }
    if(ex instanceof IOException)
      throw (IOException)ex;
    throw new IOException(ex.toString());
  }
}
