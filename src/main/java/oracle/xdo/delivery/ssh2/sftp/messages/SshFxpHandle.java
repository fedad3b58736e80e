/*
 * Parses the SSH_FXP_HANDLE reply (type 102). The reader must stand at the request id, which is
 * read and dropped, and the opaque handle bytes are kept for later read, write and FSETSTAT
 * requests.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_HANDLE: the handle of an opened file or directory.
 */
public class SshFxpHandle extends SSHMessage {
  private byte[] mHandle;

  public SshFxpHandle(ByteArrayReader pBar) throws IOException {
    super(102);
    pBar.readUINT32();
    mHandle = pBar.readBinaryString();
  }

  public byte[] getHandle() {
    return mHandle;
  }
}
