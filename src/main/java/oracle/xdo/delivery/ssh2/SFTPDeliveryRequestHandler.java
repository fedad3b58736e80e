/*
 * Delivers one SFTP request: it opens an SSH transport to the configured host, authenticates,
 * opens a session channel, starts an SFTP client on it, and then either uploads the request's
 * content stream or downloads the remote file to a local path. The transport client and SFTP
 * client are kept in fields and replaced on each submitRequest call. Steps must run in this order,
 * since each later one builds on the message processor or channel from the one before. Each
 * failure sets a distinct status code and a stack trace or message on the request, stops the
 * transport, and rethrows as a DeliveryException.
 */
package oracle.xdo.delivery.ssh2;

import java.io.File;
import java.io.InputStream;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.sftp.SftpClient;
import oracle.xdo.delivery.ssh2.transport.TransportProtocolClient;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKeyFile;
import oracle.xdo.delivery.ssh2.userauth.HostbasedAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PasswordAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PublicKeyAuthenticationClient;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SFTPDeliveryRequestHandler implements DeliveryRequestHandler, SFTPPropertyDefinitions
{
   /**
    * Both fields are assigned inside submitRequest; before the first call mClient is null and
    * mSftpClient is unset.
    */
   private TransportProtocolClient mClient = null;
   private SftpClient mSftpClient;
   
   public SFTPDeliveryRequestHandler()
   {
      
   }

   
  public double getRequestStatus()
  {
    // Progress is read through a static method on SftpClient, not from mSftpClient, so it does not
    // depend on which handler instance is asked.
    return SftpClient.getProgess();
  }
  
   
  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException
  {
    DeliveryUtil.log
      (this, "submitRequest(): called", 1, pRequest.getProperties());
    ((AbstractDeliveryRequest)pRequest).setStatus(15);

    String serverHost = pRequest.getStringProperty(SFTP_HOST);
    // An unset port falls back to 22.
    int serverPort = pRequest.getIntegerProperty(SFTP_PORT, 22);
    
    //create the client
    mClient = new TransportProtocolClient(serverHost, serverPort);
    mClient.startTransportProtocol();
    
    //authenticate the connection
    int authType = pRequest.getIntegerProperty(SFTP_AUTH_TYPE, -1);
    
    try{
      boolean res = false;
      if(authType == 3) { //hostbased
         HostbasedAuthenticationClient hbAuthClient = new HostbasedAuthenticationClient(mClient.getMessageProcessor());
         hbAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
         hbAuthClient.setService( "ssh-connection");
         String filename = pRequest.getStringProperty(SFTP_PRIVATE_KEY_FILE);
         String passphrase = pRequest.getStringProperty(SFTP_PRIVATE_KEY_PASSWORD);
         
         if(filename == null)
            throw new SshException("Private key file not specified");
         // A missing passphrase becomes an empty string, so toPrivateKey always receives a
         // non-null value.
         if(passphrase == null)
            passphrase = "";
         
         SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(filename));
         SshPrivateKey key = file.toPrivateKey(passphrase);
         hbAuthClient.setKey(key);
         
         res = mClient.authenticate(hbAuthClient);           
      } else if ( authType == 2 ){ // password
          PasswordAuthenticationClient passwdAuthClient = new PasswordAuthenticationClient(mClient.getMessageProcessor());
          passwdAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
          passwdAuthClient.setPassword(pRequest.getStringProperty(SFTP_PASSWORD));
          passwdAuthClient.setService( "ssh-connection");
             
          res = mClient.authenticate(passwdAuthClient);           
      } else { // publickey        
          PublicKeyAuthenticationClient publicKeyAuthClient = new PublicKeyAuthenticationClient(mClient.getMessageProcessor());
          publicKeyAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
          publicKeyAuthClient.setService( "ssh-connection");
          
          String filename = pRequest.getStringProperty(SFTP_PRIVATE_KEY_FILE);
          String passphrase = pRequest.getStringProperty(SFTP_PRIVATE_KEY_PASSWORD);
          
          if(filename == null)
             throw new SshException("Private key file not specified");
          if(passphrase == null)
             passphrase = "";
          
          SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(filename));
          SshPrivateKey key = file.toPrivateKey(passphrase);
          publicKeyAuthClient.setKey(key);
          
          res = mClient.authenticate(publicKeyAuthClient);           
      }
      // A false result is thrown inside this try, so it lands in the catch below with the same
      // status 17 as a missing key file or a parse error.
      if(res == false)     
         throw new SshException("Exception in authenticating");
      
    } catch(Exception e){
       ((AbstractDeliveryRequest)pRequest).setStatus(17);
       ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(e));
       // The transport started above is stopped before rethrowing, so a failed login does not
       // leave it running.
       mClient.stopTransportProtocol();
       throw new DeliveryException(e);
    }
    
   //Creating a Session Connection 
   ConnectionClient connectionClient = new ConnectionClient(mClient.getMessageProcessor());
   try{
      connectionClient.openChannel ("session", 0, 32648, 32648);   
   }catch(Exception e){
      ((AbstractDeliveryRequest)pRequest).setStatus(11);
      ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(e));
      
      mClient.stopTransportProtocol();
      throw new DeliveryException(e);
   }
   
    try{
      //start an SFTP Client on the session Connection
      mSftpClient = mClient.startSFTPClient(connectionClient);
      if (mSftpClient == null) { 
         ((AbstractDeliveryRequest)pRequest).setStatus(19);
         ((AbstractDeliveryRequest)pRequest).setStatusMessage("SFTP Client cannot be opened");
         
         mClient.stopTransportProtocol();     
         throw new DeliveryException("SFTP Client cannot be opened");
      }
      
      //create a file with data given in pRequest
      String remoteFileName = pRequest.getStringProperty(SFTP_REMOTE_DIRECTORY);
      String remoteName = pRequest.getStringProperty(SFTP_REMOTE_FILENAME);
      if(remoteFileName == null || remoteName == null) {
         ((AbstractDeliveryRequest)pRequest).setStatus(16);
         ((AbstractDeliveryRequest)pRequest).setStatusMessage("Remote FileName/Remote Dirname not specified.");
         
         mClient.stopTransportProtocol();
         throw new DeliveryException("Remote FileName/Remote Dirname not specified");
      }
      // The directory and file name are joined with exactly one slash: "/out" plus "a.pdf" and
      // "/out/" plus "a.pdf" both give "/out/a.pdf".
      if(!remoteFileName.endsWith("/"))
         remoteFileName += '/';
      
      remoteFileName += remoteName;
      DeliveryUtil.log
        (this, "Remote filename is " + remoteFileName, 1, null);
      
      // The same request id object is passed to get or put and to setStat.
      UnsignedInteger32 requestId = new UnsignedInteger32(10);
      String method = pRequest.getStringProperty(SFTP_METHOD);
      if(method == null)
         method = "PUT";
         
      // The method is trimmed and compared case-insensitively, so " get " downloads; any other
      // value, including the PUT default for a missing method, uploads.
      if(method.trim().equalsIgnoreCase("GET")) {
         mSftpClient.get(requestId, remoteFileName, pRequest.getStringProperty(SFTP_LOCAL_FILE));
      } else {
         // The upload body is taken from the "CONTENT:InputStream" property of the request.
         InputStream bIn = 
           (InputStream)pRequest.getProperty("CONTENT:InputStream");
         mSftpClient.put(requestId, remoteFileName, bIn);      
      }
      
      //set the file permission string
      Object permission = pRequest.getProperty(SFTP_FILE_PERMISSION);
      if(permission != null ) {
         FileAttributes attrs= new FileAttributes();
         UnsignedInteger32 value = null;
         // An Integer is used as the permission value directly, while a String is parsed as octal,
         // so "644" becomes 420. Any other type still sends attributes, with no permissions set on
         // them.
         if(permission instanceof Integer) {
            attrs.setPermissions(new UnsignedInteger32(((Integer)permission).longValue()));
         }else if(permission instanceof String) {
            //octal string
            attrs.setPermissions(new UnsignedInteger32(Long.parseLong((String)permission,8)));
         }
         mSftpClient.setStat(requestId, remoteFileName, attrs);
      }
      
      //close the sftp connection 
      mSftpClient.close();
      // Closing runs from the inside outward: first the SFTP client, then the session channel, and
      // the transport itself is stopped after the try.
      mClient.close(connectionClient);
    } catch(DeliveryException e){
       throw e;
    } catch(Exception e){
       ((AbstractDeliveryRequest)pRequest).setStatus(12);
       ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(e));
       
       mClient.stopTransportProtocol();     
       throw new DeliveryException(e);
    }

      // The transport is stopped only on the success path here; every failure path stops it before
      // throwing.
      mClient.stopTransportProtocol();
      ((AbstractDeliveryRequest)pRequest).setStatus(0);
      
   }   
    
  
  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException { }

  
 
}
