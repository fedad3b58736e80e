package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_NAME: names, each with its long form (as "ls -l" shows it) and its attributes.
 */
public class SshFxpName extends SSHMessage {
  private Map mLongFilenames = new LinkedHashMap();

  public SshFxpName(ByteArrayReader pBar) throws SSHMessageException {
    super(104);
    try {
      pBar.readUINT32();
      long count = pBar.readUINT32().longValue();
      for (long i = 0; i < count; i++) {
        String name = pBar.readString();
        mLongFilenames.put(name, pBar.readString());
        new FileAttributes(pBar);
      }
    } catch (IOException ex) {
      throw new SSHMessageException("Invalid SSH_FXP_NAME: " + ex.getMessage());
    }
  }

  /**
   * @return file name to long name, in the server's order
   */
  public Map getLongFilenameMap() {
    return mLongFilenames;
  }

  /**
   * @return the first name (the one name of a READLINK or REALPATH answer)
   */
  public String toString() {
    return mLongFilenames.isEmpty() ? "" : (String)mLongFilenames.keySet().iterator().next();
  }
}
