/*
 * Builds SSH_FXP_SYMLINK (type 20) from a request id and two paths, each written as an SSH string.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_SYMLINK: creates a symbolic link (link path, then target path).
 */
public class SshSymLink extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mLinkPath;
  private String mTargetPath;

  public SshSymLink(UnsignedInteger32 pRequestId, String pLinkPath, String pTargetPath) {
    super(20);
    mRequestId = pRequestId;
    mLinkPath = pLinkPath;
    mTargetPath = pTargetPath;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    // Swapping these two writes would swap which path the server creates as the link.
    baw.writeString(mLinkPath);
    baw.writeString(mTargetPath);
    return baw;
  }
}
