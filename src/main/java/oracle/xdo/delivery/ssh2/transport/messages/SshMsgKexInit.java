/*
 * Builds and parses the key exchange init message. The client's instance takes a fresh random
 * cookie and its own copy of the fixed algorithm lists, while a received one is read field by
 * field from a reader. constructByteArray writes the same fields back in wire order. The list
 * getters split a comma-separated name-list for matching, and the String getters return it as
 * received.
 */
package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_KEXINIT (RFC 4253 section 7.1): a cookie and the name-lists of the algorithms a side
 * supports. The client's lists hold what the transport of this package implements.
 */
public class SshMsgKexInit extends SSHMessage {
  /**
   * Message type number, written as the first byte by constructByteArray.
   */
  protected static final int SSH_MSG_KEXINIT = 20;

  /**
   * The ten name-lists in RFC 4253 order: kex, host key, then ciphers, MACs and compression for
   * each direction, then the two language lists, left empty.
   */
  private static final String[] CLIENT_LISTS = {
    "diffie-hellman-group14-sha1",  // kex: one group, TransportProtocolClient.mP/mG
    "ssh-dss",                      // server host key
    "blowfish-cbc,3des-cbc",        // encryption c->s
    "blowfish-cbc,3des-cbc",        // encryption s->c
    "hmac-sha1",                    // mac c->s
    "hmac-sha1",                    // mac s->c
    "none", "none",                 // compression
    "", ""                          // languages
  };

  private byte[] mCookie = new byte[16];
  /**
   * Filled by the reading constructor; the client constructor replaces it with a copy of
   * CLIENT_LISTS.
   */
  private String[] mLists = new String[10];
  private boolean mFirstKexFollows;

  /**
   * The client's message.
   */
  public SshMsgKexInit() {
    super(SSH_MSG_KEXINIT);
    // The 16-byte cookie is random for each message.
    new SecureRandom().nextBytes(mCookie);
    mLists = CLIENT_LISTS.clone();
  }

  /**
   * Reads a received message; the reader stands after the type byte.
   */
  public SshMsgKexInit(ByteArrayReader pBar) throws SshException {
    super(SSH_MSG_KEXINIT);
    try {
      // read returns the number of bytes copied, so fewer than 16 means the message ended early.
      if (pBar.read(mCookie, 0, 16) != 16)
        throw new SshException("Short KEXINIT");
      for (int i = 0; i < 10; i++)
        mLists[i] = pBar.readString();
      mFirstKexFollows = pBar.readBoolean();
      // The reserved uint32 is read only to consume it; its value is ignored.
      pBar.readUINT32();
    } catch (IOException ex) {
      throw new SshException(ex);
    }
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_KEXINIT);
    baw.write(mCookie);
    for (int i = 0; i < 10; i++)
      baw.writeString(mLists[i]);
    baw.writeBoolean(mFirstKexFollows);
    baw.writeInt(0);
    return baw;
  }

  private List list(int pIndex) {
    // An empty name-list gives an empty list, because "".split(",") would give one empty name; the
    // result is copied into an ArrayList so callers can change it without touching mLists.
    return mLists[pIndex].length() == 0 ? new ArrayList()
                                        : new ArrayList(Arrays.asList(mLists[pIndex].split(",")));
  }

  public byte[] getCookie() { return mCookie; }
  public boolean getFirstKexFollows() { return mFirstKexFollows; }
  public List getSupportedKex() { return list(0); }
  public String getSupportedKexString() { return mLists[0]; }
  public List getSupportedPK() { return list(1); }
  public String getSupportedPKString() { return mLists[1]; }
  public List getSupportedEncryptCS() { return list(2); }
  public String getSupportedEncryptCSString() { return mLists[2]; }
  public List getSupportedEncryptSC() { return list(3); }
  public String getSupportedEncryptSCString() { return mLists[3]; }
  public List getSupportedMacCS() { return list(4); }
  public String getSupportedMacCSString() { return mLists[4]; }
  public List getSupportedMacSC() { return list(5); }
  public String getSupportedMacSCString() { return mLists[5]; }
  public List getSupportedCompCS() { return list(6); }
  public String getSupportedCompCSString() { return mLists[6]; }
  public List getSupportedCompSC() { return list(7); }
  public String getSupportedCompSCString() { return mLists[7]; }
  public List getSupportedLangCS() { return list(8); }
  public String getSupportedLangCSString() { return mLists[8]; }
  public List getSupportedLangSC() { return list(9); }
  public String getSupportedLangSCString() { return mLists[9]; }
}
