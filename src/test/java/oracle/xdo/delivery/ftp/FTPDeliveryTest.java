package oracle.xdo.delivery.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPDeliveryTest
{
  /**
   * A static temp directory shared by every test, used as the FTP user's home directory.
   */
  @TempDir
  static Path sRoot;
  static FtpServer sServer;
  static int sPort;

  @BeforeAll
  static void start() throws Exception
  {
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    // Port 0 lets the listener pick a free port; the real port is read back once the server has
    // started.
    lf.setPort(0);
    DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
    // Passive data connections are also bound to the loopback address, so passive-mode uploads
    // stay on 127.0.0.1.
    dc.setPassiveAddress("127.0.0.1");
    lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
    sf.addListener("default", lf.createListener());
    BaseUser u = new BaseUser();
    u.setName("tester");
    u.setPassword("secret");
    u.setHomeDirectory(sRoot.toString());
    // Without WritePermission the user would be refused on upload.
    u.setAuthorities(List.of(new WritePermission()));
    sf.getUserManager().save(u);
    // The remote directory "out" must exist before the requests upload into it.
    Files.createDirectories(sRoot.resolve("out"));
    sServer = sf.createServer();
    sServer.start();
    sPort = sf.getListener("default").getPort();
  }

  @AfterAll
  static void stop()
  {
    sServer.stop();
  }

  /**
   * Builds an ftp request for the test user in binary mode. The password, remote file name and
   * passive flag vary per test.
   */
  private DeliveryRequest request(String pw, String name, String pasv) throws Exception
  {
    DeliveryRequest r = new DeliveryManager().createRequest("ftp");
    r.addProperty("HOST:String", "127.0.0.1");
    r.addProperty("PORT:Integer", sPort);
    r.addProperty("USERNAME:String", "tester");
    r.addProperty("PASSWORD:String", pw);
    r.addProperty("FTP_REMOTE_DIRECTORY:String", "out");
    r.addProperty("FTP_REMOTE_FILENAME:String", name);
    r.addProperty("FTP_BINARY_MODE:String", "true");
    r.addProperty("FTP_PASSIVE_MODE:String", pasv);
    return r;
  }

  @Test
  void ftpRequestUploadsInActiveAndPassiveMode() throws Exception
  {
    // Because 7 is odd, i*7 runs through every byte value, including CR and LF. The byte-for-byte
    // comparison would therefore catch any line-end conversion.
    byte[] doc = new byte[3000];
    for (int i = 0; i < doc.length; i++)
      doc[i] = (byte)(i * 7);
    for (String pasv : new String[] { "false", "true" })
    {
      // The file name holds Formatter date patterns, so the upload must land under the name with
      // today's year, month and day as eight digits.
      DeliveryRequest r = request("secret", "r_%1$tY%1$tm%1$td_" + pasv + ".pdf", pasv);
      r.getDocumentOutputStream().write(doc);
      r.submit();
      assertEquals(0, r.getStatus(), r.getStatusMessage());
      // This is the wording right after submit. After updateStatus the message reads "Sent
      // successfully." with a period, as the later check shows.
      assertEquals("Sent successfully (3000 bytes)", r.getStatusMessage());
      // Formats the same pattern with the current date. This only mismatches if the day changes
      // between the submit and this line.
      String name = String.format("r_%1$tY%1$tm%1$td_", new Date()) + pasv + ".pdf";
      assertArrayEquals(doc, Files.readAllBytes(sRoot.resolve("out").resolve(name)));
      r.close();
    }
    DeliveryRequest r = request("secret", "plain.txt", "true");
    r.getDocumentOutputStream().write(doc, 0, 10);
    r.submit();
    r.updateStatus();
    assertEquals("Sent successfully. (10 bytes)", r.getStatusMessage());
    r.close();
  }

  @Test
  void updateStatusFindsADatedName() throws Exception
  {
    // updateStatus must expand the same date pattern to find the uploaded file, and it reports the
    // file's size, 5 bytes.
    DeliveryRequest r = request("secret", "u_%1$tY%1$tm%1$td.bin", "true");
    r.getDocumentOutputStream().write(new byte[5]);
    r.submit();
    r.updateStatus();
    assertEquals(0, r.getStatus(), r.getStatusMessage());
    assertEquals("Sent successfully. (5 bytes)", r.getStatusMessage());
    r.close();
  }

  @Test
  void wrongPasswordGivesLoginFailed() throws Exception
  {
    DeliveryRequest r = request("wrong", "x.txt", "true");
    r.getDocumentOutputStream().write(1);
    r.submit();
    // A rejected password does not make submit throw here; it is recorded as status 16.
    assertEquals(16, r.getStatus(), r.getStatusMessage());
    r.close();
  }

  @Test
  void ftpClientPutsAndChecksFiles() throws Exception
  {
    FTPClient c = new FTPClient("127.0.0.1", sPort, "tester", "secret");
    assertTrue(c.connect());
    c.putBinaryFile(new ByteArrayInputStream("abc".getBytes()), "out", "x.bin", true);
    assertEquals(3, c.checkFile("out", "x.bin"));
    // checkFile returns the file size, 3 for "abc", and returns -1 for a missing file looked up
    // with a null directory.
    assertEquals(-1, c.checkFile(null, "none.bin"));
    c.close();
    assertEquals("abc", Files.readString(sRoot.resolve("out/x.bin")));
  }
}
