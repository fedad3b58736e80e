/*
 * Reads and writes the SFTP version 3 ATTRS structure. A flag word selects which of size, uid/gid,
 * permissions and access/modify times follow, always in that order. The parsing constructor fills
 * the announced fields and skips extended pairs, and writeTo emits the same fields for the flags
 * that are set. A new object has no flags, so writeTo sends only a zero flag word until
 * setPermissions adds one.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * The attributes of a file in SFTP version 3 (ATTRS): a flag word followed by the fields it
 * announces.
 */
public class FileAttributes {
  private static final int SIZE = 0x1;
  private static final int UIDGID = 0x2;
  private static final int PERMISSIONS = 0x4;
  private static final int ACMODTIME = 0x8;
  /**
   * This is the top bit, so as an int the constant is negative; the bitwise tests still work.
   */
  private static final int EXTENDED = 0x80000000;

  private int mFlags = 0;
  private UnsignedInteger64 mSize;
  private UnsignedInteger32 mUid, mGid, mPermissions, mAtime, mMtime;

  public FileAttributes() {
  }

  public FileAttributes(ByteArrayReader pBar) throws IOException {
    mFlags = pBar.readUINT32().intValue();
    if ((mFlags & SIZE) != 0)
      mSize = pBar.readUINT64();
    if ((mFlags & UIDGID) != 0) {
      mUid = pBar.readUINT32();
      mGid = pBar.readUINT32();
    }
    if ((mFlags & PERMISSIONS) != 0)
      mPermissions = pBar.readUINT32();
    if ((mFlags & ACMODTIME) != 0) {
      mAtime = pBar.readUINT32();
      mMtime = pBar.readUINT32();
    }
    if ((mFlags & EXTENDED) != 0) {
      // Extended name/value pairs are read and dropped so that the reader ends just after this
      // structure.
      long n = pBar.readUINT32().longValue();
      for (long i = 0; i < n; i++) {
        pBar.readBinaryString();
        pBar.readBinaryString();
      }
    }
  }

  public void writeTo(ByteArrayWriter pBaw) throws IOException {
    // The extended bit is cleared because no pairs are written; leaving it set would make the
    // reader expect a pair count.
    pBaw.writeInt(mFlags & ~EXTENDED);
    if ((mFlags & SIZE) != 0)
      pBaw.writeUINT64(mSize);
    if ((mFlags & UIDGID) != 0) {
      pBaw.writeUINT32(mUid);
      pBaw.writeUINT32(mGid);
    }
    if ((mFlags & PERMISSIONS) != 0)
      pBaw.writeUINT32(mPermissions);
    if ((mFlags & ACMODTIME) != 0) {
      pBaw.writeUINT32(mAtime);
      pBaw.writeUINT32(mMtime);
    }
  }

  public void setPermissions(UnsignedInteger32 pPermissions) {
    mPermissions = pPermissions;
    mFlags |= PERMISSIONS;
  }

  /**
   * Sets the permissions from their "rwxr-x---" form.
   */
  public void setPermissions(String pPermissions) {
    long mode = 0;
    // Each of the first nine characters that is not '-' sets one bit, from 0400 down to 01,
    // whatever the letter. For example, "rwxr-x---" gives 0750. A shorter string leaves the later
    // bits clear, and characters past the ninth are ignored.
    for (int i = 0; i < 9 && i < pPermissions.length(); i++) {
      if (pPermissions.charAt(i) != '-')
        mode |= 1L << (8 - i);
    }
    setPermissions(new UnsignedInteger32(mode));
  }

  public UnsignedInteger64 getSize() {
    return mSize;
  }

  public String toString() {
    return "size=" + mSize + " uid=" + mUid + " gid=" + mGid
      + " permissions=" + (mPermissions == null ? "null" : Long.toOctalString(mPermissions.longValue()))
      + " atime=" + mAtime + " mtime=" + mMtime;
  }
}
