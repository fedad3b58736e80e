/*
 * Command-line entry point that turns positional arguments into an "sftp" DeliveryRequest and
 * submits it as a GET or PUT, logging the start and end times. main stores the request in the
 * static mReq, and getProgress reads it from there. getProgress therefore returns 0.0 until main
 * has created a request, and after that reports that request's status.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.util.Date;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SFTPDeliveryRequest;

/**
 * A simple top-level utility for invoking an SFTP operations from a
 * commandline.
 */
public class SFTPUtil {
  private static DeliveryRequest mReq;
  public SFTPUtil() {
    super();
  }

  public static void usage() {
    DeliveryUtil.log(null,
                     "Usage:: \n" + "java oracle.xdo.delivery.sftp.SFTPClient <hostname> <portnum(default=22)> <username> <password> <GET|PUT> <remote file> <local file>",
                     1, null);
  }

  public static double getProgress() {
    if (mReq == null)
      return 0.0;
    else
      return ((SFTPDeliveryRequest)mReq).getRequestStatus();
  }

  public static void main(String[] args) throws Exception {
    Date start = new Date();
    // At least six arguments are needed: host, user, password, method, remote file and local file.
    if (args.length < 6) {
      DeliveryUtil.log(null, "Invalid number of arguements", 5,
                       null);
      usage();
      return;
    }

    int currentIndex = 0;

    String serverHost = args[currentIndex++];
    Integer serverPort = new Integer(22);

    // The port is read only when there are exactly seven arguments. With six, for example, the
    // second argument is taken as the user name and the port stays 22. With eight or more, the
    // port is not read and any extra arguments are ignored.
    if (args.length == 7)
      serverPort = new Integer(args[currentIndex++]);

    String userName = args[currentIndex++];
    String password = args[currentIndex++];
    String method = args[currentIndex++];
    String remoteFile = args[currentIndex++];
    String localFile = args[currentIndex++];
    // The method is matched after trimming and without regard to case, so " put" is accepted as
    // PUT.
    if (method.trim().equalsIgnoreCase("GET") ||
        method.trim().equalsIgnoreCase("PUT")) {
      DeliveryManager dm = new DeliveryManager();
      // The temp directory is a fixed path and is not taken from the arguments.
      dm.addProperty("TEMP_DIR:String", "d:/temp");
      dm.addProperty("BUFFERING_MODE:Boolean", "true");// buffered
      mReq = dm.createRequest("sftp");
      mReq.addProperty("SFTP_HOST:String", serverHost);
      mReq.addProperty("SFTP_PORT:Integer", serverPort);
      mReq.addProperty("SSH_USERNAME:String", userName);
      mReq.addProperty("SFTP_PASSWORD:String", password);
      mReq.addProperty("SFTP_REMOTE_FILENAME:String", remoteFile);
      mReq.addProperty("SFTP_REMOTE_DIRECTORY:String", "");
      mReq.addProperty("SFTP_AUTH_TYPE:Integer", new Integer(2));
      mReq.addProperty("SFTP_METHOD:String", method);
      // For GET the local file is the download target; for PUT it is set as the request document
      // to upload.
      if (method.trim().equalsIgnoreCase("GET"))
        mReq.addProperty("SFTP_LOCAL_FILE:String", localFile);
      else
        mReq.setDocument(localFile);
      mReq.submit();
    } else {
      DeliveryUtil.log(null,
                       "Either SFTP Get/Put method must be specified", 5,
                       null);
      usage();
      return;
    }

    Date end = new Date();
    DeliveryUtil.log(null, "Start date is " + start, 1,
                     null);
    DeliveryUtil.log(null, "End date is " + end, 1,
                     null);
  }
}
