/*
 * Runs a MINA SSHD server in the test JVM on a free loopback port, rooted at a shared temp
 * directory through a virtual file system. The project's own SSH2 client is then driven against it
 * at three levels: "sftp" delivery requests with password, public-key and host-based login; the
 * SFTPUtil command line; and the raw transport, authentication, connection and SftpClient calls.
 * The server is started once before all tests and stopped after them, so each test writes under
 * its own file name. The class-level @Timeout bounds each test, so a stalled handshake fails
 * instead of hanging.
 */
package oracle.xdo.delivery.ssh2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.sftp.SFTPUtil;
import oracle.xdo.delivery.ssh2.sftp.SftpClient;
import oracle.xdo.delivery.ssh2.transport.TransportProtocolClient;
import oracle.xdo.delivery.ssh2.userauth.PasswordAuthenticationClient;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthFactory;
import org.apache.sshd.server.auth.hostbased.UserAuthHostBasedFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP delivery against an SSH server in the test JVM (MINA SSHD on 127.0.0.1, with the
 * algorithms the client speaks: DH group 14 SHA-1, ssh-dss host key, blowfish/3DES CBC, hmac-sha1).
 */
@Timeout(120)
class SFTPDeliveryTest
{
  /**
   * The server root, shared by every test. The remote path /out maps to sRoot/out.
   */
  @TempDir
  static Path sRoot;
  static SshServer sServer;
  /**
   * The client's private key resource. Its public half, id_rsa.prv.pub in the same directory,
   * serves as the server's authorized keys file.
   */
  static Path sKey;
  @TempDir
  Path mLocal;

  @BeforeAll
  static void start() throws Exception
  {
    // Paths.get on the resource URI only works while the resource is a plain file, not an entry
    // inside a jar.
    sKey = Paths.get(SFTPDeliveryTest.class.getResource("id_rsa.prv").toURI());
    sServer = startServer(sRoot, sKey.resolveSibling("id_rsa.prv.pub"));
    // The requests below upload into /out, so the directory is created here.
    Files.createDirectories(sRoot.resolve("out"));
  }

  static SshServer startServer(Path root, Path authorizedKeys) throws Exception
  {
    // setUpDefaultServer fills in default factories, which the calls below narrow to the
    // algorithms the client speaks.
    SshServer s = SshServer.setUpDefaultServer();
    s.setHost("127.0.0.1");
    s.setPort(0);
    SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
    // The host key is generated as a 1024-bit DSA key, since no key file is given.
    hostKey.setAlgorithm("DSA");
    hostKey.setKeySize(1024);
    s.setKeyPairProvider(hostKey);
    // Offers DH group 14 and group 1 key exchange, turned into server-side factories by DH2KEX.
    s.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
      List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
    s.setCipherFactories(List.<NamedFactory<Cipher>>of(BuiltinCiphers.blowfishcbc, BuiltinCiphers.tripledescbc));
    s.setMacFactories(List.<NamedFactory<Mac>>of(BuiltinMacs.hmacsha1));
    s.setSignatureFactories(List.<NamedFactory<Signature>>of(BuiltinSignatures.dsa, BuiltinSignatures.rsa));
    // Only the user tester with its one password passes password login; other users must log in by
    // key or by host.
    s.setPasswordAuthenticator((user, pw, session) -> "tester".equals(user) && "secret".equals(pw));
    // Public-key login succeeds for any user whose key is listed in the authorized keys file, as
    // keyuser's does below.
    s.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
    s.setUserAuthFactories(List.<UserAuthFactory>of(new UserAuthPasswordFactory(), new UserAuthPublicKeyFactory(),
      new UserAuthHostBasedFactory()));
    // Host-based login is accepted whenever the client user name is hostuser, whatever the host or
    // key.
    s.setHostBasedAuthenticator((session, user, key, host, clientUser, certs) -> "hostuser".equals(clientUser));
    s.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // Maps the SFTP root "/" to root, which is why realPath(".") reports "/" below.
    s.setFileSystemFactory(new VirtualFileSystemFactory(root));
    s.start();
    return s;
  }

  @AfterAll
  static void stop() throws Exception
  {
    sServer.stop(true);
  }

  /**
   * Builds an sftp request to the test server with /out as the remote directory. Each test adds
   * the credentials and other properties it needs.
   */
  static DeliveryRequest request(String user, String name) throws Exception
  {
    DeliveryRequest r = new DeliveryManager().createRequest("sftp");
    r.addProperty("SFTP_HOST:String", "127.0.0.1");
    r.addProperty("SFTP_PORT:Integer", sServer.getPort());
    r.addProperty("SSH_USERNAME:String", user);
    r.addProperty("SFTP_REMOTE_DIRECTORY:String", "/out");
    r.addProperty("SFTP_REMOTE_FILENAME:String", name);
    return r;
  }

  /**
   * Fills the buffer with i*31 + i/7; for example, i=8 gives 248+1=249. The i/7 term shifts the
   * pattern so that bytes 256 apart differ, and a misplaced chunk would show in the comparison.
   */
  static byte[] document(int size)
  {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++)
      b[i] = (byte)(i * 31 + i / 7);
    return b;
  }

  @Test
  void passwordLoginUploadsTheDocumentWithItsPermissions() throws Exception
  {
    byte[] doc = document(40000);
    DeliveryRequest r = request("tester", "a.bin");
    r.addProperty("SFTP_PASSWORD:String", "secret");
    // The permission is given as the string "640" and read as octal digits, which yields rw-r-----
    // on the server file.
    r.addProperty("SFTP_FILE_PERMISSION:Integer", "640");
    r.getDocumentOutputStream().write(doc);
    r.submit();
    assertEquals(0, r.getStatus(), r.getStatusMessage());
    // getRequestStatus reaches 1.0 once the upload has completed.
    assertEquals(1.0, ((SFTPDeliveryRequest)r).getRequestStatus(), 1e-9);
    r.close();
    Path f = sRoot.resolve("out/a.bin");
    assertArrayEquals(doc, Files.readAllBytes(f));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
  }

  @Test
  void publicKeyLoginUploadsTheDocument() throws Exception
  {
    byte[] doc = document(5000);
    DeliveryRequest r = request("keyuser", "k.bin");
    // SFTP_AUTH_TYPE 1 is used together with the private key file and its passphrase. keyuser has
    // no password on the server, so only key login can succeed.
    r.addProperty("SFTP_AUTH_TYPE:Integer", Integer.valueOf(1));
    r.addProperty("SSH_PRIVATEKEY_FILE:String", sKey.toString());
    r.addProperty("SSH_PRIVATEKEY_PASSWORD:String", "welcome");
    // Here the permission is a Java octal Integer: 0600 is 384 in decimal, giving rw-------.
    r.addProperty("SFTP_FILE_PERMISSION:Integer", Integer.valueOf(0600));
    r.getDocumentOutputStream().write(doc);
    r.submit();
    assertEquals(0, r.getStatus(), r.getStatusMessage());
    r.close();
    Path f = sRoot.resolve("out/k.bin");
    assertArrayEquals(doc, Files.readAllBytes(f));
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
  }

  @Test
  void hostbasedLoginUploadsTheDocument() throws Exception
  {
    DeliveryRequest r = request("hostuser", "h.txt");
    // SFTP_AUTH_TYPE 3 uses the same key, and the server accepts it because the client user is
    // hostuser.
    r.addProperty("SFTP_AUTH_TYPE:Integer", Integer.valueOf(3));
    r.addProperty("SSH_PRIVATEKEY_FILE:String", sKey.toString());
    r.addProperty("SSH_PRIVATEKEY_PASSWORD:String", "welcome");
    r.getDocumentOutputStream().write("by host".getBytes());
    r.submit();
    assertEquals(0, r.getStatus(), r.getStatusMessage());
    r.close();
    assertEquals("by host", Files.readString(sRoot.resolve("out/h.txt")));
  }

  @Test
  void deliveryOverALongerFileReplacesIt() throws Exception
  {
    // The existing file is 751 bytes long and the new document only 22. The exact-content check
    // proves the old tail is gone, not just overwritten in place.
    Files.writeString(sRoot.resolve("out/o.txt"), "x".repeat(751));
    DeliveryRequest r = request("tester", "o.txt");
    r.addProperty("SFTP_PASSWORD:String", "secret");
    r.getDocumentOutputStream().write("a 22-byte new document".getBytes());
    r.submit();
    r.close();
    assertEquals("a 22-byte new document", Files.readString(sRoot.resolve("out/o.txt")));
  }

  @Test
  void missingRemoteDirectoryGivesTransferFailed() throws Exception
  {
    DeliveryRequest r = request("tester", "d.txt");
    r.addProperty("SFTP_PASSWORD:String", "secret");
    // Overrides /out with a directory that does not exist. submit then throws, and the status
    // becomes 12 with a message about the file not opening.
    r.addProperty("SFTP_REMOTE_DIRECTORY:String", "/nodir");
    r.getDocumentOutputStream().write(1);
    assertThrows(DeliveryException.class, r::submit);
    assertEquals(12, r.getStatus());
    assertTrue(r.getStatusMessage().contains("File cannot be opened"), r.getStatusMessage());
    r.close();
  }

  @Test
  void wrongPasswordGivesAuthenticationFailed() throws Exception
  {
    DeliveryRequest r = request("tester", "w.bin");
    r.addProperty("SFTP_PASSWORD:String", "wrong");
    r.getDocumentOutputStream().write(1);
    assertThrows(DeliveryException.class, r::submit);
    // A rejected password makes submit throw here, leaving status 17 and no file on the server.
    assertEquals(17, r.getStatus());
    r.close();
    assertFalse(Files.exists(sRoot.resolve("out/w.bin")));
  }

  @Test
  void commandPutsALocalFile() throws Exception
  {
    Path local = Files.writeString(mLocal.resolve("local.txt"), "hello sftp\n");
    // The arguments are host, port, user, password, command, remote path and local path. PUT
    // writes up.txt at the server root.
    SFTPUtil.main(new String[] { "127.0.0.1", String.valueOf(sServer.getPort()), "tester", "secret",
      "PUT", "up.txt", local.toString() });
    assertEquals("hello sftp\n", Files.readString(sRoot.resolve("up.txt")));
  }

  @Test
  void commandGetsARemoteFileIntoANewLocalFile() throws Exception
  {
    Files.writeString(sRoot.resolve("down.txt"), "from the server\n");
    Path local = mLocal.resolve("down.txt");
    // The local target does not exist beforehand; GET must create it.
    SFTPUtil.main(new String[] { "127.0.0.1", String.valueOf(sServer.getPort()), "tester", "secret",
      "GET", "down.txt", local.toString() });
    assertEquals("from the server\n", Files.readString(local));
  }

  @Test
  void sftpClientCallsChangeTheServerFiles() throws Exception
  {
    TransportProtocolClient t = new TransportProtocolClient("127.0.0.1", sServer.getPort());
    // The steps run in this order: start the transport, authenticate for the ssh-connection
    // service, open a session channel, then start the SFTP client on that channel.
    t.startTransportProtocol();
    PasswordAuthenticationClient a = new PasswordAuthenticationClient(t.getMessageProcessor());
    a.setUserName("tester");
    a.setPassword("secret");
    a.setService("ssh-connection");
    assertTrue(t.authenticate(a));
    ConnectionClient cc = new ConnectionClient(t.getMessageProcessor());
    cc.openChannel("session", 0, 32648, 32648);
    SftpClient s = t.startSFTPClient(cc);

    Path local = Files.write(mLocal.resolve("in.bin"), document(32000));
    Path copy = mLocal.resolve("copy.bin");
    // Each call takes its own request id as an UnsignedInteger32.
    s.mkdir(new UnsignedInteger32(1), "/m", new FileAttributes());
    s.put(new UnsignedInteger32(10), "/m/a.bin", local.toString());
    s.get(new UnsignedInteger32(100), "/m/a.bin", copy.toString());
    assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(copy));
    Files.delete(copy);
    // Fetching a missing remote file must leave no local file behind.
    s.get(new UnsignedInteger32(150), "/m/none.bin", copy.toString());
    assertFalse(Files.exists(copy));

    assertTrue(s.ls(new UnsignedInteger32(200), "/m").contains("a.bin"));
    assertEquals("/", s.realPath(new UnsignedInteger32(300), "."));
    // stat on a missing path returns a reply of message type 101 instead of attributes; in the
    // SFTP protocol, 101 is SSH_FXP_STATUS.
    assertEquals(101, s.stat(new UnsignedInteger32(310), "/m/none.bin", new UnsignedInteger32(0)).getMessageType());
    FileAttributes attrs = new FileAttributes();
    attrs.setPermissions("rw-r--r--");
    // setStat with a permission string changes the server file's mode to rw-r--r--.
    s.setStat(new UnsignedInteger32(320), "/m/a.bin", attrs);
    assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(sRoot.resolve("m/a.bin"))));
    s.rename(new UnsignedInteger32(330), "/m/a.bin", "/m/b.bin", new UnsignedInteger32(0));
    assertTrue(Files.exists(sRoot.resolve("m/b.bin")));
    // rm returns true when it deletes the file and false once the file is already gone.
    assertTrue(s.rm(new UnsignedInteger32(340), "/m/b.bin"));
    assertFalse(s.rm(new UnsignedInteger32(345), "/m/b.bin"));
    // rmdir can succeed here because the rm above left the directory empty.
    s.rmdir(new UnsignedInteger32(350), "/m");
    assertFalse(Files.exists(sRoot.resolve("m")));

    // Shuts down in reverse order: the SFTP client, then the channel through the transport, then
    // the transport itself.
    s.close();
    t.close(cc);
    t.stopTransportProtocol();
  }
}
