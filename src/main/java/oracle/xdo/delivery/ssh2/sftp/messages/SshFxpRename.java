/*
 * Builds SSH_FXP_RENAME (type 18) from a request id and the old and new paths, written in that
 * order.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_RENAME: renames a path (version 3 sends no flags).
 */
public class SshFxpRename extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mOldPath;
  private String mNewPath;
  private UnsignedInteger32 mFlags;

  public SshFxpRename(UnsignedInteger32 pRequestId, String pOldPath, String pNewPath, UnsignedInteger32 pFlags) {
    super(18);
    mRequestId = pRequestId;
    mOldPath = pOldPath;
    mNewPath = pNewPath;
    mFlags = pFlags;
  }

  /**
   * mFlags is kept but not written, so every flags value yields the same packet.
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeString(mOldPath);
    baw.writeString(mNewPath);
    return baw;
  }
}
