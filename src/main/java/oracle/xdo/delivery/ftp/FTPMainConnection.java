package oracle.xdo.delivery.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.common.log.Logger;

/**
 * Class that represents Main control conenction to FTP server.
 * This class manipulates control connection.
 * <p>
 * By creating instance of this class, control connection is created.
 *
 */
class FTPMainConnection extends Socket
{
  public static final int  STAT_CONNECTED = 0;
  public static final int  STAT_LOGGED_IN = 1;
  public static final int  STAT_LOGGED_OUT= 2;
  public static final int  STAT_CLOSED    = 3;

  protected int            _status = STAT_CLOSED; /* status of current connection */
  protected DataInputStream  _in    = null; /* input stream of control connection */
  protected OutputStream    _out   = null; /* output stream of control connection */

  protected transient StringBuffer _transBuffer = new StringBuffer(1024);
    
  private FTPDataConnection _ftpdc; /* data connection */
  /** UTF-8 encoding is supported by the server. */
  protected boolean isUTF8Supported = false;
  
  public FTPMainConnection(String host, int port) throws UnknownHostException, IOException
  {
    /* control connection */
    super(host, port);

    /* create input / output stream */
    createStream();

    /* check establish status */
    String rep = receiveReply();
    /* if the response starts with 220, the connection is established */
    if(rep.startsWith("220"))
    {
      _status = STAT_CONNECTED;
      return;
    }
    else
    {
      /* FTP connection failed */
      try{ close(); }catch(IOException ex){}
      throw new IOException("Servier is not ready");
    }
  }

  /** close control connection */
  public synchronized void close() throws IOException
  {
    /* close input/output stream */
    try{ _in.close();}catch(Exception ex){
    }finally{
      _in = null;
    }
    try{ _out.close();_out = null;}catch(Exception ex){
    }finally{
      _out = null;
    }
    super.close();
  }
  
  protected void createStream() throws IOException
  {
    _in = new DataInputStream(new BufferedInputStream(getInputStream()));
    _out= new BufferedOutputStream(getOutputStream());
  }

  /** Send username, password to the server
   * 
   * @param username user name sent with USER
   * @param password password sent with PASS
   * @return true if the user is logged in
   * @throws IOException
   */
  public synchronized boolean login(String username, String password) throws IOException
  {
    if(_status != STAT_CONNECTED)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    sendCommand("USER", username);

    String rep = receiveReply();
    if(rep.startsWith("230"))
    {
        // USER succeeded. logged on.
        _status = STAT_LOGGED_IN;
        return true;
    }
    else if(rep.startsWith("331"))
    {
      sendCommand("PASS", password);

      rep = receiveReply();

      if(rep.startsWith("230") || rep.startsWith("202"))
      {
        /* user is logged in */
        _status = STAT_LOGGED_IN;
        return true;
      }
    }

    /* user name / password is invalid */
    return false;
  }
  
  public synchronized boolean changeDir(String dir) throws IOException
  {
    if(_status != STAT_LOGGED_IN)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    sendCommand("CWD", dir);
    
    String rep = receiveReply();
    if(rep.startsWith("250"))
    {
        // CWD succeeded. 
        return true;
    }
    else{
       oracle.xdo.common.log.Logger.log("Invalid return value of change directory action: "+rep,1); 
    }

    /* failure */
    return false;
  }
  
  public synchronized int checkFile(String remoteFileName) throws IOException
  {
    int size = -1;
    
    if(_status != STAT_LOGGED_IN)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    sendCommand("SIZE", remoteFileName);

    String rep = receiveReply();
    StringTokenizer st = new StringTokenizer(rep," ");

    if(st.nextToken().startsWith("213"))
    {
      try
      {
        size = Integer.parseInt(FTPMainConnection.trim(st.nextToken()));
      }catch(NumberFormatException ne){
        size = 0;
      }
    }
    return size;
  }
  
  // trims begining spaces, and ending spaces
  private static String trim(String org)
  {
    char c = ' ';
    while(org.length() > 0 && org.charAt(0) == c){
      org = org.substring(1);
    }
    while(org.length() > 0 && org.charAt(org.length()-1) == c){
      org = org.substring(0,org.length()-1);
    }
    return org;
  }
  
  public synchronized boolean sendFile(InputStream is, String remoteFileName, boolean binary, boolean pasvMode) throws IOException
  {
    boolean result = false;
    if(_status != STAT_LOGGED_IN)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    /* switch to the right type */
    sendCommand("TYPE", binary ? "I" : "A");

    String rep  = receiveReply();

    if(rep.startsWith("200") == false)
      Logger.log("WARNING: Cannot set file type: " + rep, 5);
    
    /* 
     * if passive mode is required, we should send PASV command first to obtain the
     * port number 
     */
    FTPDataConnection ftpdc;

    if(pasvMode)
    {
      sendCommand("PASV", "");
      
      rep = receiveReply();
      /* if the response starts with 227, the connection is established */
      if(!rep.startsWith("227"))
        throw new IOException("Cannot switch to PASV mode");
    
      String portString = rep.substring(rep.indexOf('(')+1, rep.lastIndexOf(')'));
      String[] address = portString.split(",");
      ftpdc = new FTPPasvDataConnection(
                                        getInetAddress(),
                                        (Integer.parseInt(address[4])<<8) + (Integer.parseInt(address[5])&0xff)
                                       );
    }
    else
    {
      ftpdc = new FTPActvDataConnection();
      /* tell the active port number to PORT command */
      sendCommand("PORT", ((FTPActvDataConnection)ftpdc).getPortString(getLocalAddress()));
      
      rep = receiveReply();
      if(!rep.startsWith("200"))
      {
        throw new IOException("Can't set PORT number");
      }
    }

    /* start transmitting */
    sendCommand("STOR", remoteFileName);

    /* retrieve reply */
    rep = receiveReply();

    if(rep.startsWith("125") || rep.startsWith("150"))
    {
      /* transmission started */
      ftpdc.transmit(is);

      /* retrieve result */
      rep = receiveReply();

      if(rep.startsWith("226") || rep.startsWith("250"))
      {
        result = true;
      }
    }
    
    try{
      ftpdc.close();
    }catch(Exception ex){
    }finally{
      ftpdc = null;
    }

    return result;
  }
  
  public synchronized void logout() throws IOException
  {
    if(_status == STAT_LOGGED_IN)
    {
      /* tell the server we are going to close */
      sendCommand("QUIT", null);
      
      String rep = receiveReply();
      if(!rep.startsWith("221") && !rep.startsWith("226"))
      {
        Logger.log("Invalid response to QUIT command: " + rep, 1);
      }
    }

    /* close current session */
    close();
  }
  
  protected void sendCommand(String command, String parameter) throws IOException
  {
    if(isUTF8Supported == false && !isAsciiString(parameter))
    {
      throw new IOException("This server doesn't support Non-ASCII parameters : "+("PASS".equals(command) ? "****" : parameter));
    }
    try{
        _transBuffer.setLength(0);  //synchronized block, so it's thread safe
        
        /* create commnad */
        _transBuffer.append(command);
        if(parameter != null)
          _transBuffer.append(' ').append(parameter);
        _transBuffer.append('\r').append('\n');

        
        String send = _transBuffer.toString(); // generate temporary string instance
        /* never write the password to the log */
        Logger.log("SEND: " + ("PASS".equals(command) ? "PASS ****" : send), 1);
        
        /* send */
        _out.write(send.getBytes("utf-8"));
        _out.flush(); 
    }catch(Exception ex){
        throw new IOException(ex.getMessage());
    }
  }
  
  protected static boolean isAsciiString(String pString)
  {
      if(pString == null){return true;}
      boolean isAscii = true;
      for(int i = 0;i < pString.length();i++)
      {
          if(pString.charAt(i) > 127)
          {
              isAscii = false;
              break;
          }
      }
      return isAscii;
  }

  /* receive reply */
  protected String receiveReply() throws IOException
  {
    String reply;
    char c;
    
    do
    {
      reply = _in.readLine();
      if(reply == null)
        throw new IOException("Control connection closed by server");
      c = reply.charAt(0);
    }while(!(c>='0' && c<='9' && reply.charAt(3) == ' '));
    return reply;
  }

  /* receive all lines of a reply */
  protected String[] receiveMultiLineReply() throws IOException
  {
	  Vector v = new Vector();
	  String line;
	  char c;
	    
	  do
	  {
		line = _in.readLine();
		if(line == null)
		  throw new IOException("Control connection closed by server");
		v.addElement(line);
		Logger.log("RECV: "+line, 1);
	    c = line.charAt(0);
	  }while(!(c>='0' && c<='9' && line.charAt(3) == ' '));
	  String[] reply = new String[v.size()];
	  v.copyInto(reply);
	  return reply;
  }
  
  public synchronized OutputStream openDataConnection(String remoteFileName, boolean binary, boolean pasvMode) throws IOException
  {
	boolean result = false;
    if(_status != STAT_LOGGED_IN)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    /* switch to the right type */
    sendCommand("TYPE", binary ? "I" : "A");

    String rep  = receiveReply();

    if(rep.startsWith("200") == false)
      Logger.log("WARNING: Cannot set file type: " + rep, 5);
    
    /* 
     * if passive mode is required, we should send PASV command first to obtain the
     * port number 
     */

    if(pasvMode)
    {
      sendCommand("PASV", "");
      
      rep = receiveReply();
      /* if the response starts with 227, the connection is established */
      if(!rep.startsWith("227"))
        throw new IOException("Can't switch to PASV mode");
    
      String portString = rep.substring(rep.indexOf('(')+1, rep.lastIndexOf(')'));
      String[] address = portString.split(",");
      _ftpdc = new FTPPasvDataConnection(
                                        getInetAddress(),
                                        (Integer.parseInt(address[4])<<8) + (Integer.parseInt(address[5])&0xff)
                                       );
    }
    else
    {
      _ftpdc = new FTPActvDataConnection();
      /* tell the active port number to PORT command */
      sendCommand("PORT", ((FTPActvDataConnection)_ftpdc).getPortString(getLocalAddress()));
      
      rep = receiveReply();
      if(!rep.startsWith("200"))
      {
        throw new IOException("Can't set PORT number");
      }
    }

    /* start transmitting */
    sendCommand("STOR", remoteFileName);

    /* retrieve reply */
    rep = receiveReply();
    
    if(rep.startsWith("125") || rep.startsWith("150"))
    {
      /* transmission started */
      return _ftpdc.open();
    }
    throw new IOException("STOR command failed :"+rep);
  }
  
  public synchronized void closeDataConnection() throws IOException
  {
	try{
	  _ftpdc.close();
	}finally{
	  _ftpdc = null;
	}

	/* retrieve result */
	String rep = receiveReply();
	
	if(!rep.startsWith("226") && !rep.startsWith("250"))
	{
		// transmitting failure
		throw new IOException("STOR semd data failed.");
	}
  }

  /** check if UTF8 is supported by the server,
   * by using FEAT command
   * <pre>
   *  Response example.
   * 
   *  211-Extensions supported:
   *  EPRT
   *  EPSV
   *  MDTM
   *  MLST Type*;Size*;Modify*;Perm*;
   *  REST STREAM
   *  SIZE
   *  TVFS
   *  UTF8
   *  211 END
   * </pre>
   * @throws IOException
   */
  public synchronized boolean checkUTF8Support() throws IOException
  {
    int size = -1;
    
    if(_status != STAT_LOGGED_IN)
    {
      throw new IOException("Invalid status of current connection: " + _status);
    }

    sendCommand("FEAT", "");

    String [] rep = receiveMultiLineReply();
    
    for(int i = 0;i < rep.length;i++)
    {
        if(FTPMainConnection.trim(rep[i]).equalsIgnoreCase("UTF8"))
        {
            isUTF8Supported = true;
            break;
        }
    }
    return isUTF8Supported;
  }  
}
