package oracle.xdo.delivery.ftp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * FTPActvDataConnection
 *
 * Data connection for active transfer mode
 */
class FTPActvDataConnection extends ServerSocket implements FTPDataConnection
{
    int _timeout = 0;

    Socket _acceptedSocket = null;
    OutputStream _out = null;

    // port 0 = automatic port assigned by the system
    // timeout 0 = no timeout
    public FTPActvDataConnection() throws IOException
    {
        this(60*1000);  // 60 sec default timeout
    }

    public FTPActvDataConnection(int timeout) throws IOException
    {
        super(0); // pick any port
        _timeout = timeout;
    }

    // builds the "h1,h2,h3,h4,p1,p2" argument of the FTP PORT command
    public String getPortString(InetAddress localhost)
    {
        StringBuffer sb = new StringBuffer(20);
        byte[] address = localhost.getAddress();
        int port = getLocalPort();

        sb.append(address[0] & 0xff).append(',')
          .append(address[1] & 0xff).append(',')
          .append(address[2] & 0xff).append(',')
          .append(address[3] & 0xff).append(',')
          .append((port >> 8) & 0xff).append(',')
          .append(port & 0xff);

        return sb.toString();
    }

    @Override
    public Socket accept() throws IOException
    {
      _acceptedSocket = super.accept();

      // A timeout of 0 or less leaves the data socket blocking without a limit.
      if (_timeout > 0)
      {
        _acceptedSocket.setSoTimeout(_timeout);
      }

      return _acceptedSocket;
    }

    /**
     * Waits for the server to connect and transmit data.<p>
     * Closes the socket connection after transmission completes.<p>
     *
     * @param is The data to be transmitted.<p>
     * @exception IOException If problems occur during network communication.
     */
    public void transmit(InputStream is) throws IOException
    {
            accept();
            OutputStream os = new BufferedOutputStream(_acceptedSocket.getOutputStream());
            byte[] buffer = new byte[16*1024];
            int i;
            // Reads until end of stream (-1), 16 KB at a time.
            try
            {
            while ((i = is.read(buffer)) >= 0)
                os.write(buffer, 0, i);
            }
            catch (IOException e)
            {
                try
                {
                    is.close();
                }
                catch (Exception e2)
                {
                }
                closeAcceptedSocket();
                _acceptedSocket = null;
                throw e;
            }

            // Close errors are ignored at this point, because every byte has already been written.
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                os.flush();
                os.close();
                _acceptedSocket.close();
            }
            catch (IOException e)
            {
                closeAcceptedSocket();
                throw e;
            }
            finally
            {
              // Cleared so the next transmit or open waits for a new server connection.
              _acceptedSocket = null;
            }
          }

    /**
     * Closes the accepted data socket after a failed transfer, ignoring a failure to close it.
     */
    private void closeAcceptedSocket()
    {
        try
        {
            _acceptedSocket.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The caller writes to the returned stream and must then call close() to flush it and end the
     * transfer.
     */
    public OutputStream open()
      throws IOException
    {
      accept();

      _out = new BufferedOutputStream(_acceptedSocket.getOutputStream());
      return _out;
    }

    @Override
    public void close() throws IOException
    {
      // Overrides ServerSocket.close(). The accepted data socket is closed first, then the
      // listening port.
      try
      {
        _out.flush();
        _out.close();
        _acceptedSocket.close();
      }
      catch (IOException e)
      {
        closeAcceptedSocket();
        throw e;
      }
      catch (Exception e)
      {
      }
      finally
      {
        _acceptedSocket = null;
        super.close();
      }
    }
}
