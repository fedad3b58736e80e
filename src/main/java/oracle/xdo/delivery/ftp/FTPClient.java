/*
 * Wraps an FTPMainConnection and holds the host, port and login details for it; uploads, file-size
 * checks and data streams are forwarded to that connection. connect must be called first, since it
 * creates the connection that every other method uses, and close logs out. Each upload may first
 * change the remote directory and then sends one stream. Binary or ASCII transfer and passive or
 * active mode are chosen per call.
 */
package oracle.xdo.delivery.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FTPClient
 *
 *   FTP client class
 */
public class FTPClient
{
  protected FTPMainConnection _connection = null;

  protected String _username;
  protected String _password;
  protected String _hostname;
  protected int _port;

  public FTPClient(String hostname) throws IOException
  {
      this(hostname, 21);
  }

  public FTPClient(String hostname, int port) throws IOException
  {
      // Defaults to an anonymous login with a placeholder email as the password.
      this(hostname, port, "anonymous", "anonymous@acme.com");
  }

  public FTPClient(String hostname, String username, String password) throws IOException
  {
      this(hostname, 21, username, password);
  }

  public FTPClient(String hostname, int port, String username, String password) throws IOException
  {
    _hostname = hostname;
    _port = port;
    _username = username;
    // Only stores the settings; no network activity happens until connect().
    _password = password;
  }

  /**
   * Opens the control connection, logs in, then probes for UTF-8 support once logged in. Returns
   * the login result.
   */
  public boolean connect() throws IOException
  {
    _connection = new FTPMainConnection(_hostname, _port);

    boolean b = _connection.login(_username, _password);

    if (b) _connection.checkUTF8Support();

    return b;
  }

  public void putBinaryFile(InputStream is, String remoteDir, String remoteFile,
    boolean pasvMode) throws IOException
  {
    putFile(is, remoteDir, remoteFile, true, pasvMode);
  }

  public void putAsciiFile(InputStream is, String remoteDir, String remoteFile,
    boolean pasvMode) throws IOException
  {
    putFile(is, remoteDir, remoteFile, false, pasvMode);
  }

  /**
   * check if the file( str remoteFile ) exist in server in directory (str remoteDir)
   * if exist return file size,  or return -1;
   **/
  public int checkFile(String remoteDir, String remoteFile)
    throws IOException
  {
    if (remoteDir != null)
    {
      _connection.changeDir(remoteDir);
    }
    return _connection.checkFile(remoteFile);
  }

  protected boolean isUTF8Supported()
    throws IOException
  {
    // Reflects the UTF-8 probe that connect() runs after a successful login.
    return _connection.isUTF8Supported;
  }

  protected void putFile(InputStream is, String remoteDir,
    String remoteFile, boolean binary,
    boolean pasvMode)
    throws IOException
  {
    // A null directory leaves the server's current directory unchanged, so the remote name
    // resolves against it.
    if (remoteDir != null)
      _connection.changeDir(remoteDir);

    _connection.sendFile(is, remoteFile, binary, pasvMode);
  }

  public void putBinaryFiles(File[] localFiles, String remoteDir, boolean pasvMode) throws IOException
  {
    putFiles(localFiles, remoteDir, true, pasvMode);
  }

  public void putAsciiFiles(File[] localFiles, String remoteDir, boolean pasvMode) throws IOException
  {
    putFiles(localFiles, remoteDir, false, pasvMode);
  }

  protected void putFiles(File[] localFiles, String remoteDir,
    boolean binary, boolean pasvMode)
    throws IOException
  {
    // Unlike putFile, this changes directory without a null check.
    _connection.changeDir(remoteDir);

    for (int i = 0; i < localFiles.length; i++)
    {
      // Each local file is uploaded under its own base name, in array order, with the same
      // transfer and connection mode.
      _connection.sendFile(new FileInputStream(localFiles[i]),
                      localFiles[i].getName(), binary, pasvMode);
    }
  }

  public void getFile(OutputStream os, String remoteDir, String removeFile)
    throws IOException
  {
  }

  public void close() throws IOException
  {
    _connection.logout();
  }

  public OutputStream openDataConnection(String remoteDir, String remoteFileName,
    boolean binary, boolean pasvMode)
    throws IOException
  {
    // In FTPDeliveryRequestHandler the content is written to the returned stream, and then
    // closeDataConnection and close are called in that order.
    if (remoteDir != null)
      _connection.changeDir(remoteDir);

    return _connection.openDataConnection(remoteFileName, binary, pasvMode);
  }

  public void closeDataConnection() throws IOException
  {
    _connection.closeDataConnection();
  }
}
