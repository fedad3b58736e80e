/*
 * Runs the client side of an SSH-2 transport session over one input and one output stream. It
 * sends its own KEXINIT, rebuilds and records the server's KEXINIT, and picks algorithms by client
 * preference. It then completes a Diffie-Hellman exchange, checks the server's host-key signature
 * over the exchange hash, derives six keys and installs ciphers and MACs. After that it reads
 * plain or encrypted packets and turns message types, including SFTP replies carried inside
 * channel data, into SSHMessage objects. Key-exchange state is filled in field by field, so
 * setClientId, setServerId, setE and setKeyPair must be called before the server's KEXDH reply is
 * processed; outgoing packets go through a MessageSender that receives the client-to-server cipher
 * and MAC.
 */
package oracle.xdo.delivery.ssh2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPublicKeySpec;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHConstants;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.SimpleASNWriter;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.cipher.AbstractCipherFactory;
import oracle.xdo.delivery.ssh2.cipher.CipherFactory;
import oracle.xdo.delivery.ssh2.cipher.SshCipher;
import oracle.xdo.delivery.ssh2.cipher.jce.JCECipherFactory;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelClose;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelEOF;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelFailure;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelOpenConfirmation;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelSuccess;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelWindowAdjust;
import oracle.xdo.delivery.ssh2.hmac.AbstractHMACFactory;
import oracle.xdo.delivery.ssh2.hmac.HMACFactory;
import oracle.xdo.delivery.ssh2.hmac.SshHmac;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpAttributes;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpData;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpHandle;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpName;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpStatus;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpVersion;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexDhReply;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexInit;
import oracle.xdo.delivery.ssh2.userauth.messages.SshUserAuthFailure;
import oracle.xdo.delivery.ssh2.userauth.messages.SshUserAuthSuccess;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class MessageProcessor implements SSHConstants {

  /**
   * Scratch buffer that readEncryptedMessage decrypts body chunks from. Its length of 65535 also
   * caps the packet length accepted by readPacket and readEncryptedMessage.
   */
  private byte mData[] = new byte[65535];

  /**
   * Read-ahead buffer shared by both readBufferedData overloads. The unread bytes sit between
   * mStartpos (inclusive) and mEndpos (exclusive), and a read that does not fit can replace it
   * with a larger array.
   */
  private byte mBuffered[] = new byte[65535];

  /**
   * Random generator shared by all instances for packet padding; it is created lazily by
   * getSecureRandom.
   */
  private static SecureRandom s_Rnd = null;

  /**
   * Cipher that readEncryptedMessage applies to incoming bytes. It is keyed with the
   * server-to-client key and IV in setupNewKeys and stays null until then.
   */
  private SshCipher mSshCipherOut;

  /**
   * MAC keyed with the server-to-client MAC key and used to verify incoming packets. While it is
   * null, readEncryptedMessage reads no MAC bytes.
   */
  private SshHmac mHmacOut;

  /**
   * Creates the SHA1PRNG generator on the first call and returns the same object afterwards. If
   * the provider lacks that algorithm, the exception is logged and null is returned, and the next
   * call tries to create it again.
   */
  private static SecureRandom getSecureRandom() {
    if (s_Rnd == null) {

      try {
        s_Rnd = SecureRandom.getInstance("SHA1PRNG");
      } catch (NoSuchAlgorithmException ex) {
        Logger.log(ex, 4);
      }
    }

    return s_Rnd;
  }

  /**
   * Holds the value last returned by MessageSender; the four-argument sendMessage in this class
   * also increments it.
   */
  private int mSequenceNo = 0;

  /**
   * Number passed to the MAC check of each incoming encrypted packet. readEncryptedMessage
   * increments it once per packet, whether or not a MAC was checked.
   */
  private int mSequenceNoRecv = 3;

  /**
   * Index of the first unread byte in mBuffered. Both it and mEndpos drop back to 0 whenever the
   * buffer is fully drained.
   */
  private int mStartpos = 0;

  /**
   * Index just past the last valid byte in mBuffered.
   */
  private int mEndpos = 0;

  /**
   * Number of bytes readEncryptedMessage reads as the first block of a packet. It starts at 8 and
   * is replaced by the cipher's block size during each call, so the new value only takes effect
   * from the next packet.
   */
  private int mCipherlen = 8;

  /**
   * Byte count from the most recent buffered read; readEncryptedMessage and the stream-first
   * readBufferedData overload both overwrite it.
   */
  private int mRead;

  /**
   * Diffie-Hellman key pair whose private half processKexDhReply feeds into the key agreement. It
   * must be set through setKeyPair before a KEXDH reply arrives.
   */
  private KeyPair mKeyPair = null;

  /**
   * Client Diffie-Hellman public value e, set through setE and hashed into the exchange hash.
   */
  private BigInteger mE = null;

  /**
   * Server Diffie-Hellman public value f, taken from the KEXDH reply.
   */
  private BigInteger mF = null;

  /**
   * Shared secret K, read as a non-negative number. It is used both in the exchange hash and in
   * every key derivation.
   */
  private BigInteger mSecret = null;

  /**
   * Client identification string; it is the first item hashed into the exchange hash.
   */
  private String mClientId;

  /**
   * Server identification string; it is the second item hashed into the exchange hash.
   */
  private String mServerId;

  /**
   * Bytes of the client's KEXINIT as built by startKeyExchange. completeKeyExchange clears this
   * field, so a new exchange needs a new startKeyExchange.
   */
  private byte[] mClientKexInit;

  /**
   * Server KEXINIT payload as rebuilt by processKexInit; it is also cleared by
   * completeKeyExchange.
   */
  private byte[] mServerKexInit;

  /**
   * Server host key blob from the KEXDH reply. It is hashed into the exchange hash and checked
   * against the signature.
   */
  private byte[] mHostKey;

  /**
   * Signature blob from the KEXDH reply, which must verify over the exchange hash.
   */
  private byte[] mSignature;

  /**
   * Exchange hash H. It is an input to makeSshKey for every derived key.
   */
  private byte[] mExchangeHash;

  /**
   * Copy of the exchange hash, used as the session identifier in the first round of key
   * derivation.
   */
  private byte[] mSessionIdentifier;

  /**
   * Set to the byte length of the exchange hash, not to its contents.
   */
  private int mSessionID;

  private MessageSender mMessageSender;

  private InputStream mTransportProtocolInputStream;

  private OutputStream mTransportProtocolOutputStream;

  /**
   * Map that starts empty; in this class it is only read or replaced through its getter and
   * setter.
   */
  private Map mMessageMap;

  /**
   * Identifies the inbound cipher type chosen in setupNewKeys: 1 for blowfish-cbc and 2 for
   * 3des-cbc. setupNewKeys reads it to create mSshCipherOut of the same type.
   */
  private byte mEncryptionAlgo = 1;

  /**
   * Each negotiated name below holds the client's spelling of the first client-preferred entry
   * that the server also offers, or null when the two lists share no entry.
   */
  private String mNegotiatedKex;

  private String mNegotiatedPKAlgo;

  private String mNegotiatedEncryptCSAlgo;

  private String mNegotiatedEncryptSCAlgo;

  private String mNegotiatedMACCSAlgo;

  private String mNegotiatedMACSCAlgo;

  private String mNegotiatedCompCSAlgo;

  private String mNegotiatedCompSCAlgo;

  private String mNegotiatedLangCSAlgo;

  private String mNegotiatedLangSCAlgo;

  /**
   * Static cipher factory shared by all instances; setupNewKeys creates both the inbound and the
   * outbound cipher through it.
   */
  private static CipherFactory mCipherFactory =
    AbstractCipherFactory.getSSHCipherFactory("jce");

  /**
   * Static MAC factory shared by all instances. Besides creating HMACs, it performs the host-key
   * verification in processKexDhReply.
   */
  private static HMACFactory mHmacFactory =
    AbstractHMACFactory.getSshHMACFactory("jce");


  /**
   * Stores the streams used by every send and read in this class and creates a fresh MessageSender
   * and an empty message map. No network traffic happens until startKeyExchange is called.
   */
  public MessageProcessor(InputStream pTpInputStream,
                          OutputStream pTpOutputStream) {
    mTransportProtocolInputStream = pTpInputStream;
    mTransportProtocolOutputStream = pTpOutputStream;
    mMessageMap = new HashMap();
    mMessageSender = new MessageSender();

  }

  public Map getMessageMap() {
    return mMessageMap;
  }


  public void setMessageMap(Map pMessageMap) {
    this.mMessageMap = pMessageMap;
  }

  public InputStream getTransportProtocolInputStream() {
    return mTransportProtocolInputStream;
  }

  public void setTransportProtocolInputStream(InputStream pTransportProtocolInputStream) {
    this.mTransportProtocolInputStream = pTransportProtocolInputStream;
  }

  /**
   * Rebuilds the server's KEXINIT payload byte by byte and stores it in mServerKexInit, where
   * calculateExchangeHash picks it up. It writes the message byte 20, the cookie, the ten
   * name-lists, the first_kex_follows flag and a zero reserved word, then starts negotiation. The
   * server signs a hash that covers its own KEXINIT payload, so writing any field differently here
   * makes host-key verification fail. The reader must be positioned at the packet's length field.
   */
  private void processKexInit(ByteArrayReader pBar) throws SshException {
    ByteArrayWriter writer = new ByteArrayWriter();
    try {
      // The packet length is read only to move the reader past the four-byte field.
      UnsignedInteger32 payloadLength =
        pBar.readUINT32();
    } catch (IOException ex) {
      throw new SshException("Error in reading data " + ex.getMessage());
    }
    // The padding-length byte is read only to skip it; the padding itself is never read here.
    byte paddingLength = (byte)pBar.read();

    // SSH_MSG_KEXINIT
    writer.write(20);

    // Reading the message id, expected to be 20, leaves the reader at the cookie, which is where
    // SshMsgKexInit starts parsing.
    int msgID = pBar.read();
    DeliveryUtil.log(this, "ID is " + msgID, 1, null);
    SshMsgKexInit kexInit = new SshMsgKexInit(pBar);

    byte[] cookie = kexInit.getCookie();
    try {
      writer.write(cookie);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());

    }
    // Name-lists are written in the same fixed order as the KEXINIT layout: kex, host key, cipher
    // C->S, cipher S->C, MAC C->S, MAC S->C, compression in both directions, then language in both
    // directions.
    List supportedKex = kexInit.getSupportedKex();
    DeliveryUtil.log(this, "Server " + supportedKex, 1, null);
    try {
      writer.writeString(kexInit.getSupportedKexString());
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + kexInit.getSupportedKexString(), 1,
                     null);
    List supportedPK = kexInit.getSupportedPK();
    String pkString = kexInit.getSupportedPKString();
    DeliveryUtil.log(this, supportedPK + "", 1, null);
    try {
      writer.writeString(pkString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + pkString, 1, null);
    String supportedEncryptCSString = kexInit.getSupportedEncryptCSString();

    List supportedEncryptCS = kexInit.getSupportedEncryptCS();
    DeliveryUtil.log(this, supportedEncryptCS + "", 1, null);
    try {
      writer.writeString(supportedEncryptCSString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }

    DeliveryUtil.log(this, "Writing " + supportedEncryptCSString, 1, null);
    String supportedEncryptSCString = kexInit.getSupportedEncryptSCString();
    List supportedEncryptSC = kexInit.getSupportedEncryptSC();
    DeliveryUtil.log(this, supportedEncryptSC + "", 1, null);
    try {
      writer.writeString(supportedEncryptSCString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedEncryptSCString, 1, null);
    String supportedMacCSString = kexInit.getSupportedMacCSString();
    List supportedMacCS = kexInit.getSupportedMacCS();
    DeliveryUtil.log(this, supportedMacCS + "", 1, null);
    try {
      writer.writeString(supportedMacCSString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedMacCSString, 1, null);
    String supportedMacSCString = kexInit.getSupportedMacSCString();
    List supportedMacSC = kexInit.getSupportedMacSC();
    DeliveryUtil.log(this, supportedMacSC + "", 1, null);
    try {
      writer.writeString(supportedMacSCString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedMacSCString, 1, null);
    String supportedCompCSString = kexInit.getSupportedCompCSString();
    List supportedCompCS = kexInit.getSupportedCompCS();
    DeliveryUtil.log(this, supportedCompCS + "", 1, null);
    try {
      writer.writeString(supportedCompCSString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedCompCSString, 1, null);
    String supportedCompSCString = kexInit.getSupportedCompSCString();
    List supportedCompSC = kexInit.getSupportedCompSC();
    DeliveryUtil.log(this, supportedCompSC + "", 1, null);
    try {
      writer.writeString(supportedCompSCString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());

    }
    DeliveryUtil.log(this, "Writing " + supportedCompSCString, 1, null);
    String supportedLangCSString = kexInit.getSupportedLangCSString();
    List supportedLangCS = kexInit.getSupportedLangCS();
    DeliveryUtil.log(this, supportedLangCS + "", 1, null);
    try {
      writer.writeString(supportedLangCSString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedLangCSString, 1, null);
    String supportedLangSCString = kexInit.getSupportedLangSCString();
    List supportedLangSC = kexInit.getSupportedLangSC();
    DeliveryUtil.log(this, supportedLangSC + "", 1, null);
    try {
      writer.writeString(supportedLangSCString);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + supportedLangSCString, 1, null);
    // The first_kex_follows flag is copied as the server sent it, so the hashed bytes match the
    // server's.
    boolean firstKexFollows = kexInit.getFirstKexFollows();

    DeliveryUtil.log(this, firstKexFollows + "", 1, null);
    try {
      writer.writeBoolean(firstKexFollows);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    DeliveryUtil.log(this, "Writing " + firstKexFollows, 1, null);
    try {
      // The reserved field is written as the uint32 0, which completes the payload.
      writer.writeInt(0);
    } catch (IOException ex) {
      throw new SshException("Error in writing data " + ex.getMessage());
    }
    // Snapshot of the rebuilt payload; later writes to writer would not change it.
    mServerKexInit = writer.toByteArray();
    DeliveryUtil.log(this, "Available bytes are : " + pBar.available(), 1,
                     null);

    // Negotiation runs only after the payload is recorded, and it uses the parsed lists rather
    // than the rebuilt bytes.
    negotiateAlgos(kexInit);
  }


  /**
   * Builds a default client SshMsgKexInit to get the client's lists and runs compareLists once per
   * category, storing each winner in its mNegotiated field. Client order decides the result: a
   * client list [3des-cbc, blowfish-cbc] against a server list containing both picks 3des-cbc. A
   * category with no overlap stores null, and setupNewKeys rejects a null client-to-server cipher.
   */
  private void negotiateAlgos(SshMsgKexInit pServerKexInit) {
    SshMsgKexInit clientKexInitMsg = new SshMsgKexInit();
    DeliveryUtil.log(this,
                     "Client Kex Algos " + clientKexInitMsg.getSupportedKexString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Kex Algos " + pServerKexInit.getSupportedKexString(),
                     1, null);
    mNegotiatedKex =
        compareLists(clientKexInitMsg.getSupportedKex(), pServerKexInit.getSupportedKex());
    DeliveryUtil.log(this, "Negotiated Kex is " + mNegotiatedKex, 1, null);
    DeliveryUtil.log(this,
                     "Client PK Algos " + clientKexInitMsg.getSupportedPKString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server PK Algos " + pServerKexInit.getSupportedPKString(),
                     1, null);
    mNegotiatedPKAlgo =
        compareLists(clientKexInitMsg.getSupportedPK(), pServerKexInit.getSupportedPK());
    DeliveryUtil.log(this, "Negotiated PK Algo is " + mNegotiatedPKAlgo, 1,
                     null);
    DeliveryUtil.log(this,
                     "Client Ciphers C->S Algos " + clientKexInitMsg.getSupportedEncryptCSString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Ciphers C->S Algos " + pServerKexInit.getSupportedEncryptCSString(),
                     1, null);
    mNegotiatedEncryptCSAlgo =
        compareLists(clientKexInitMsg.getSupportedEncryptCS(), pServerKexInit.getSupportedEncryptCS());
    DeliveryUtil.log(this,
                     "Negotiated Encrypt C->S Algo is " + mNegotiatedEncryptCSAlgo,
                     1, null);
    DeliveryUtil.log(this,
                     "Client Ciphers S->C Algos " + clientKexInitMsg.getSupportedEncryptSCString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Ciphers S->C Algos " + pServerKexInit.getSupportedEncryptSCString(),
                     1, null);
    mNegotiatedEncryptSCAlgo =
        compareLists(clientKexInitMsg.getSupportedEncryptSC(), pServerKexInit.getSupportedEncryptSC());
    DeliveryUtil.log(this,
                     "Negotiated Encrypt S->C Algo is " + mNegotiatedEncryptSCAlgo,
                     1, null);
    DeliveryUtil.log(this,
                     "Client MAC C->S Algos " + clientKexInitMsg.getSupportedMacCSString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server MAC C->S Algos " + pServerKexInit.getSupportedMacCSString(),
                     1, null);
    mNegotiatedMACCSAlgo =
        compareLists(clientKexInitMsg.getSupportedMacCS(), pServerKexInit.getSupportedMacCS());
    DeliveryUtil.log(this, "Negotiated MAC C->S Algo is " + mNegotiatedMACCSAlgo,
                     1, null);
    DeliveryUtil.log(this,
                     "Client MAC S->C Algos " + clientKexInitMsg.getSupportedMacSCString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server MAC S->C Algos " + pServerKexInit.getSupportedMacSCString(),
                     1, null);
    mNegotiatedMACSCAlgo =
        compareLists(clientKexInitMsg.getSupportedMacSC(), pServerKexInit.getSupportedMacSC());
    DeliveryUtil.log(this, "Negotiated MAC S->C Algo is " + mNegotiatedMACSCAlgo,
                     1, null);
    DeliveryUtil.log(this,
                     "Client Comp C->S Algos " + clientKexInitMsg.getSupportedCompCSString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Comp C->S Algos " + pServerKexInit.getSupportedCompCSString(),
                     1, null);
    mNegotiatedCompCSAlgo =
        compareLists(clientKexInitMsg.getSupportedCompCS(), pServerKexInit.getSupportedCompCS());
    DeliveryUtil.log(this, "Negotiated MAC C->S Algo is " + mNegotiatedCompCSAlgo,
                     1, null);
    DeliveryUtil.log(this,
                     "Client Comp S->C Algos " + clientKexInitMsg.getSupportedCompSCString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Comp S->C Algos " + pServerKexInit.getSupportedCompSCString(),
                     1, null);
    mNegotiatedCompSCAlgo =
        compareLists(clientKexInitMsg.getSupportedCompSC(), pServerKexInit.getSupportedCompSC());
    DeliveryUtil.log(this, "Negotiated MAC S->C Algo is " + mNegotiatedCompSCAlgo,
                     1, null);

    DeliveryUtil.log(this,
                     "Client Lang C->S Algos " + clientKexInitMsg.getSupportedLangCSString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Lang C->S Algos " + pServerKexInit.getSupportedLangCSString(),
                     1, null);
    mNegotiatedLangCSAlgo =
        compareLists(clientKexInitMsg.getSupportedLangCS(), pServerKexInit.getSupportedLangCS());
    DeliveryUtil.log(this, "Negotiated Lang C->S Algo is " + mNegotiatedLangCSAlgo, 1,
                     null);
    DeliveryUtil.log(this,
                     "Client Comp S->C Algos " + clientKexInitMsg.getSupportedLangSCString(),
                     1, null);
    DeliveryUtil.log(this,
                     "Server Comp S->C Algos " + pServerKexInit.getSupportedLangSCString(),
                     1, null);
    mNegotiatedLangSCAlgo =
        compareLists(clientKexInitMsg.getSupportedLangSC(), pServerKexInit.getSupportedLangSC());
    DeliveryUtil.log(this, "Negotiated Lang S->C Algo is " + mNegotiatedLangSCAlgo, 1,
                     null);
  }

  /**
   * For each client entry in order, scans the entire server list and returns the client's string
   * on the first case-insensitive match, so client preference always wins. Example: client
   * [3des-cbc, blowfish-cbc] and server [aes128-cbc, BLOWFISH-CBC, 3des-cbc] returns "3des-cbc" on
   * the first outer pass. An empty list on either side returns null. Client entries are cast to
   * String, while server entries go through toString.
   */
  private String compareLists(List pClientList, List pServerList) {
    ListIterator clientIter = pClientList.listIterator();
    String clientAlgo = null;
    String serverAlgo = null;

    while (clientIter.hasNext()) {
      clientAlgo = (String)clientIter.next();
      // search the whole server list again for every client algorithm
      ListIterator serverIter = pServerList.listIterator();
      while (serverIter.hasNext()) {
        serverAlgo = serverIter.next().toString();
        if (serverAlgo.equalsIgnoreCase(clientAlgo)) {
          return clientAlgo;
        }
      }
    }
    return null;
  }

  /**
   * Splits a comma-separated name-list into a list of strings. StringTokenizer skips empty tokens,
   * so "a,,b" gives [a, b] and an empty string gives an empty list.
   */
  private List loadListFromString(String pStr) {
    StringTokenizer tok = new StringTokenizer(pStr, ",");
    List ret = new ArrayList();
    while (tok.hasMoreElements()) {
      ret.add(tok.nextElement());
    }
    return ret;
  }

  /**
   * Checks an ssh-dss signature with the JCA SHA1withDSA verifier. The SSH signature blob holds a
   * format name and then raw r||s, 20 bytes each, while the JCA verifier expects a DER SEQUENCE of
   * two INTEGERs, so the method re-encodes r and s before verifying. The key blob is parsed as
   * "ssh-dss" followed by p, q, g and y. pSigData is the signed data, and the boolean returned is
   * the verifier's result.
   */
  private boolean verifyHostKey(byte[] pKey, byte[] pSig,
                                byte[] pSigData) throws Exception {

    ByteArrayReader bar = new ByteArrayReader(pSig);
    byte[] header = null;
    byte[] signature2 = null;
    try {
      // The first string is the signature format name; it is only logged and not compared.
      header = bar.readBinaryString();
      DeliveryUtil.log(this, "Header is " + new String(header, "ISO-8859-1"),
                       1, null);

      // The second string holds the raw signature; the code below assumes at least 40 bytes, with
      // r in bytes 0-19 and s in bytes 20-39.
      signature2 = bar.readBinaryString();
      DeliveryUtil.log(this, "Sig is " + new String(signature2, "ISO-8859-1"),
                       1, null);

    } catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    }

    ByteArrayOutputStream r = new ByteArrayOutputStream();
    ByteArrayOutputStream s = new ByteArrayOutputStream();

    SimpleASNWriter asn = new SimpleASNWriter();
    asn.writeByte(0x02);

    // A DER INTEGER whose first byte has its top bit set would read as negative, so a zero byte is
    // put in front. Example: r starting 0x9A becomes 21 bytes 00 9A ..., while r starting 0x12
    // stays 20 bytes.
    if (((signature2[0] & 0x80) == 0x80) && (signature2[0] != 0)) {
      r.write(0);
      r.write(signature2, 0, 20);
    } else {
      r.write(signature2, 0, 20);
    }
    asn.writeData(r.toByteArray());

    asn.writeByte(0x02);
    // The same sign rule is applied to s, which starts at offset 20 of the raw signature.
    if (((signature2[20] & 0x80) == 0x80) && (signature2[20] != 0)) {
      s.write(0);
      s.write(signature2, 20, 20);
    } else {
      s.write(signature2, 20, 20);
    }

    asn.writeData(s.toByteArray());

    SimpleASNWriter asnEncoded = new SimpleASNWriter();
    // Tag 0x30 is the DER SEQUENCE that wraps the two INTEGERs written above.
    asnEncoded.writeByte(0x30);

    asnEncoded.writeData(asn.toByteArray());

    byte[] encoded = asnEncoded.toByteArray();

    DeliveryUtil.log(this, "Verifying host key signature", 1, null);
    DeliveryUtil.log(this,
                     "Signature length is " + String.valueOf(signature2.length),
                     1, null);

    int i;
    String hex = "";
    // Hex dump for the debug log only. Bytes are masked with 0xff so that negative bytes print as
    // two hex digits rather than a sign-extended int.
    for (i = 0; i < signature2.length; i++)
      hex += Integer.toHexString(signature2[i] & 0xff) + " ";

    DeliveryUtil.log(this, "SSH: " + hex, 1, null);

    hex = "";
    for (i = 0; i < encoded.length; i++)
      hex += Integer.toHexString(encoded[i] & 0xff) + " ";

    DeliveryUtil.log(this, "Encoded: " + hex, 1, null);

    Signature sig2 = Signature.getInstance("SHA1withDSA");
    DSAPublicKey pubkey;
    ByteArrayReader barVerify = null;
    try {
      barVerify = new ByteArrayReader(pKey);

      // A key blob of any type other than ssh-dss is rejected before any numbers are read.
      String headerString = barVerify.readString();
      if (!headerString.equals("ssh-dss")) {
        throw new Exception("Header is " + headerString);
      }
      BigInteger p = barVerify.readBigInteger();
      BigInteger q = barVerify.readBigInteger();
      BigInteger g = barVerify.readBigInteger();
      BigInteger y = barVerify.readBigInteger();

      // DSAPublicKeySpec takes its values in the order y, p, q, g, which differs from the order in
      // the blob.
      DSAPublicKeySpec dsaKey = new DSAPublicKeySpec(y, p, q, g);

      KeyFactory kf = KeyFactory.getInstance("DSA");
      pubkey = (DSAPublicKey)kf.generatePublic(dsaKey);

    } catch (Exception ex) {
      // Any parse or key-factory failure is rethrown as a plain Exception that keeps only the
      // message text.
      throw new Exception(ex.getMessage());
    }
    DeliveryUtil.log(this, "Verifying.........", 1, null);
    sig2.initVerify(pubkey);
    DeliveryUtil.log(this, "After initVerify", 1, null);
    
    sig2.update(pSigData);
    DeliveryUtil.log(this, "After update", 1, null);
    return sig2.verify(encoded);
  }

  /**
   * Computes the exchange hash over, in order: client id, server id, client KEXINIT, server
   * KEXINIT, host key blob, e, f and the shared secret K. The KEXINIT payloads and the host key
   * are each written as an explicit int length followed by their bytes. Every input field must
   * already be set, so this can only run after startKeyExchange, processKexInit, setE,
   * setClientId, setServerId and the secret computation in processKexDhReply. It also makes a
   * first copy of the hash as the session identifier.
   */
  private void calculateExchangeHash() throws SshException {
    Hash hash;
    try {
      hash = new Hash("SHA");
    } catch (final NoSuchAlgorithmException nsae) {
      throw new SshException("SHA algorithm not supported");
    }

    try {
      hash.putString(mClientId);
      hash.putString(mServerId);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }

    hash.putInt(mClientKexInit.length);

    hash.putBytes(mClientKexInit);

    DeliveryUtil.log(this,
                     "calculateHash: clientKexInit length is " + mClientKexInit.length,
                     1, null);
    try {
      DeliveryUtil.log(this,
                       "\nClient Kex Init is " + new String(mClientKexInit, "ISO-8859-1"),
                       1, null);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }

    hash.putInt(mServerKexInit.length);

    hash.putBytes(mServerKexInit);

    DeliveryUtil.log(this,
                     "calculateHash: serverKexInit length is " + mServerKexInit.length,
                     1, null);
    try {
      DeliveryUtil.log(this,
                       "\nServer Kex Init is " + new String(mServerKexInit, "ISO-8859-1"),
                       1, null);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }

    hash.putInt(mHostKey.length);

    hash.putBytes(mHostKey);

    hash.putBigInteger(mE);

    // The short pauses between steps do not affect the hash value. An interrupt during the first
    // pause is printed and ignored, while an interrupt during the later pauses throws
    // SshException.
    try {
      Thread.sleep(10);
    } catch (InterruptedException ex1) {
      ex1.printStackTrace();
    }
    byte[] sendIntegerBytes = mE.toByteArray();
    DeliveryUtil.log(this,
                     "Send Integer len is " + sendIntegerBytes.length, 1,
                     null);
    DeliveryUtil.log(this, "Send Integer is " + mE, 1, null);

    try {
      Thread.sleep(10);
    } catch (java.lang.InterruptedException ex2) {
      throw new SshException("Error in sleeping.." + ex2.getMessage());
    }
    hash.putBigInteger(mF);
    byte[] recvIntegerBytes = mF.toByteArray();
    DeliveryUtil.log(this,
                     "Send Integer len is " + recvIntegerBytes.length, 1,
                     null);
    DeliveryUtil.log(this, "recvInteger is " + mF, 1, null);

    try {
      Thread.sleep(10);
    } catch (java.lang.InterruptedException ex3) {
      throw new SshException("Error in sleeping.." + ex3.getMessage());
    }
    hash.putBigInteger(mSecret);
    byte[] secretIntegerBytes = mSecret.toByteArray();
    DeliveryUtil.log(this,
                     "secretIntegerBytes len is " + secretIntegerBytes.length,
                     1, null);

    // doFinal yields H. mSessionID records its length, for example 20 for a SHA-1 digest, and
    // mSessionIdentifier gets an independent copy of the bytes.
    mExchangeHash = hash.doFinal();
    mSessionID = mExchangeHash.length;
    mSessionIdentifier = new byte[mExchangeHash.length];
    System.arraycopy(mExchangeHash, 0, mSessionIdentifier, 0,
                     mSessionIdentifier.length);
    DeliveryUtil.log(this,
                     "calculateHash: exchangeHash length is " + mExchangeHash.length,
                     1, null);
    try {
      DeliveryUtil.log(this,
                       "\nexchangeHash is " + new String(mExchangeHash, "ISO-8859-1"),
                       1, null);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }
  }

  /**
   * Derives six values from K, H and the session id using the letters A to F. A and C are the
   * client-to-server IV and key, B and D are the server-to-client IV and key, and E and F are the
   * MAC keys for each direction; all of them go to setupNewKeys. The KEXINIT copies are cleared
   * afterwards, so the exchange hash cannot be recomputed without a new KEXINIT round.
   */
  protected void completeKeyExchange() throws SshException {

    DeliveryUtil.log(this, "Completing key exchange", 1, null);

    final byte[] encryptionIV = makeSshKey('A');
    final byte[] decryptionIV = makeSshKey('B');

    final byte[] encryptionKey = makeSshKey('C');
    final byte[] decryptionKey = makeSshKey('D');

    final byte[] sendMac = makeSshKey('E');
    final byte[] receiveMac = makeSshKey('F');

    DeliveryUtil.log(this, "Creating algorithm objects", 1, null);

    setupNewKeys(encryptionKey, encryptionIV, decryptionKey, decryptionIV,
                 sendMac, receiveMac);

    mClientKexInit = null;
    mServerKexInit = null;
  }

  /**
   * Produces key material in two rounds: K1 = HASH(K || H || letter || session id) and K2 = HASH(K
   * || H || K1), and returns K1 || K2. The result is always two digests long, for example 40 bytes
   * with 20-byte digests, whether it is used as an IV, a cipher key or a MAC key. mSecret,
   * mExchangeHash and mSessionIdentifier must already be set.
   */
  private byte[] makeSshKey(final char pChr) throws SshException {
    final ByteArrayWriter keydata = new ByteArrayWriter();
    // The 20-byte array is only an initial value; it is replaced by the first digest.
    byte[] data = new byte[20];

    Hash hash;
    try {
      hash = new Hash("SHA");
    } catch (final NoSuchAlgorithmException nsae) {
      throw new SshException("SHA algo isn't present " + nsae.getMessage());
    }

    // First round - use mSecret, mExchangeHash, pChr & sessionID

    hash.putBigInteger(mSecret);
    hash.putBytes(mExchangeHash);
    hash.putByte((byte)pChr);
    hash.putBytes(mSessionIdentifier);

    data = hash.doFinal();

    try {
      keydata.write(data);
    } catch (IOException ex) {
      throw new SshException("Exception in writing keydata " + ex.getMessage());
    }

    // Ok we need some more - use mSecret, exchange hash & last hash

    hash.reset();

    hash.putBigInteger(mSecret);
    hash.putBytes(mExchangeHash);
    hash.putBytes(data);

    data = hash.doFinal();

    try {
      keydata.write(data);
    } catch (IOException ex) {
      throw new SshException("Exception in writing keydata " + ex.getMessage());
    }

    return keydata.toByteArray();
  }


  /**
   * Installs the negotiated ciphers and MACs. The negotiated client-to-server cipher must be
   * blowfish-cbc or 3des-cbc. A null name throws SshException, while any other name throws the
   * unchecked InvalidParameterException. One cipher of the chosen type is keyed with the
   * client-to-server key and IV and handed to MessageSender, and mSshCipherOut of the same type is
   * keyed with the server-to-client pair. The MAC is always hmac-sha1: the client-to-server key
   * goes to MessageSender, and the server-to-client key goes to mHmacOut.
   */
  protected void setupNewKeys(final byte[] pEncryptCSKey,
                              final byte[] pEncryptCSIV,
                              final byte[] pEncryptSCKey,
                              final byte[] pEncryptSCIV, final byte[] pMacCSKey,
                              final byte[] pMacSCKey) throws SshException {
    SshCipher sshCipherIn = null;
    SshCipher tempSshCipherOut = null;
    SshHmac hmacIn = null;

    DeliveryUtil.log(this,
                     "C->S Algo is :" + mNegotiatedEncryptCSAlgo + ":", 1,
                     null);
    DeliveryUtil.log(this,
                     "S->C Algo is " + mNegotiatedEncryptSCAlgo + ":", 1,
                     null);
    // Local factory that is used only to build tempSshCipherOut below.
    JCECipherFactory sshCipherFactory = new JCECipherFactory();
    if (mNegotiatedEncryptCSAlgo == null) {
      throw new SshException("No common cipher negotiated with the server");
    }
    if (mNegotiatedEncryptCSAlgo.equalsIgnoreCase("blowfish-cbc")) {
      try {
        sshCipherIn =
            mCipherFactory.newInstance(mNegotiatedEncryptCSAlgo);
      } catch (Exception ex) {
        throw new SshException("Exception in getting " + mNegotiatedEncryptCSAlgo +
                               " Cipher " + ex.getMessage());
      }
      DeliveryUtil.log(this, "*****SSH Cipher is " + sshCipherIn, 1, null);
      mEncryptionAlgo = 1;
    } else if (mNegotiatedEncryptCSAlgo.equalsIgnoreCase("3des-cbc")) {
      try {
        sshCipherIn =
            mCipherFactory.newInstance(mNegotiatedEncryptCSAlgo);
      } catch (Exception ex) {
        throw new SshException("Exception in getting " + mNegotiatedEncryptCSAlgo +
                               " Cipher " + ex.getMessage());
      }
      DeliveryUtil.log(this, "*****SSH Cipher is " + sshCipherIn, 1, null);
      mEncryptionAlgo = 2;
    } else {
      throw new InvalidParameterException("Invalid Algorithm");
    }
    try {
      // This cipher gets the client-to-server IV and key; the mode argument given to init differs
      // from the one used for mSshCipherOut.
      sshCipherIn.init(0, pEncryptCSIV, pEncryptCSKey);
    } catch (Exception ex) {
      throw new SshException("Exception in getting initializing Cipher " + ex.getMessage());
    }
    mMessageSender.setSshCipherIn(sshCipherIn);

    try {
      tempSshCipherOut = sshCipherFactory.newInstance("blowfish-cbc");
      tempSshCipherOut.init(1, pEncryptCSIV, pEncryptCSKey);
    } catch (Exception ex) {
      throw new SshException("Exception in getting/initializing cipher");
    }
    //initialise output cipher
    if (mEncryptionAlgo == 1) {
      try {
        mSshCipherOut = mCipherFactory.newInstance("blowfish-cbc");
      } catch (Exception ex) {
        throw new SshException("Exception in getting blowfish cipher");
      }
    } else {
      try {
        mSshCipherOut = mCipherFactory.newInstance("3des-cbc");
      } catch (Exception ex) {
        throw new SshException("Exception in getting 3des cipher");
      }
    }
    try {
      // mSshCipherOut is keyed with the server-to-client IV and key and is what
      // readEncryptedMessage uses to decrypt.
      mSshCipherOut.init(1, pEncryptSCIV, pEncryptSCKey);
    } catch (Exception ex) {
      throw new SshException("Exception in initializing blowfish cipher");
    }
    //init mac algos
    try {
      hmacIn = mHmacFactory.newInstance("hmac-sha1");
      hmacIn.init(pMacCSKey);
    } catch (Exception ex) {
      throw new SshException("Exception in getting/initializing input MAC");
    }
    DeliveryUtil.log(this,
                     "HMAC Factory is " + mHmacFactory.getFactoryName(), 1,
                     null);
    try {
      mHmacOut = mHmacFactory.newInstance("hmac-sha1");
      mHmacOut.init(pMacSCKey);
    } catch (Exception ex) {
      throw new SshException("Exception in getting/initializing output MAC");
    }
    mMessageSender.setHmacIn(hmacIn);
  }


  /**
   * Copies exactly pLen bytes into pBuf, reading from the stream only when fewer are buffered. If
   * the free tail is too small, unread bytes are moved to the front; if it is still too small, the
   * buffer grows to length plus pLen. Example: with mStartpos 60000, mEndpos 65000 and pLen 8000,
   * the 5000 unread bytes move to index 0, leaving room for the reads. One read may fetch more
   * than needed, and the surplus stays for the next call. An InterruptedIOException counts its
   * partial bytes, and end of stream throws IOException.
   */
  private int readBufferedData(InputStream pIn, byte[] pBuf, int pOff,
                               int pLen) throws IOException {
    if (mEndpos - mStartpos < pLen) {
      if (mBuffered.length - mEndpos < pLen) {
        System.arraycopy(mBuffered, mStartpos, mBuffered, 0, mEndpos -
                         mStartpos);
        mEndpos -= mStartpos;
        mStartpos = 0;
        if (mBuffered.length - mEndpos < pLen) {
          byte[] tmp = new byte[mBuffered.length + pLen];
          System.arraycopy(mBuffered, 0, tmp, 0, mEndpos);
          mBuffered = tmp;
        }
      }

      while (mEndpos - mStartpos < pLen) {
        try {
          mRead = pIn.read(mBuffered, mEndpos, mBuffered.length - mEndpos);
        } catch (InterruptedIOException ex) {
          mRead = ex.bytesTransferred;
        }
        if (mRead < 0) {
          throw new IOException("The socket is EOF");
        }
        mEndpos += mRead;
      }
    }

    try {
      System.arraycopy(mBuffered, mStartpos, pBuf, pOff, pLen);
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
    // Once every buffered byte has been consumed, both indexes go back to 0 so the next fill
    // starts at the front without compacting.
    mStartpos += pLen;

    if (mStartpos >= mEndpos) {
      mEndpos = 0;
      mStartpos = 0;
    }

    return pLen;

  }

  /**
   * Starts a key exchange. It builds the default client KEXINIT, keeps its bytes for the exchange
   * hash before sending, and sends them through MessageSender as message 20. It then reads one
   * plain packet and dispatches it, which is expected to be the server's KEXINIT handled by
   * processKexInit.
   */
  public void startKeyExchange() throws Exception {
    SshMsgKexInit kexInitMsg = new SshMsgKexInit();
    ByteArrayWriter baw = kexInitMsg.constructByteArray();
    mClientKexInit = baw.toByteArray();
    mSequenceNo =
        mMessageSender.sendMessage(baw, mTransportProtocolInputStream, mTransportProtocolOutputStream,
                                   20);
    readAndProcessMessage(mTransportProtocolInputStream);
  }

  /**
   * Joins list entries with commas and no trailing separator, so [a, b, c] gives "a,b,c" and an
   * empty list gives "".
   */
  private String createDelimString(List pList) {
    String sep = "";
    String ret = "";

    Iterator it = pList.iterator();

    while (it.hasNext()) {
      ret += sep + (String)it.next();
      sep = ",";

    }
    return ret;
  }


  /**
   * Dispatches one plain packet that starts with its four-byte length field. The message id is
   * therefore at index 5, after the length and the padding-length byte. An empty array returns
   * null. Ids 31 and 20 run key-exchange processing and 21 and 52 are only logged, all returning
   * null. Ids 99, 100, 91 and 93 return channel message objects. Any other id is drained into the
   * log and returns null.
   */
  public SSHMessage processMessage(byte[] pData) throws Exception {
    if (pData.length == 0) {
      DeliveryUtil.log(this, "Returning as no bytes read", 4, null);
      return null;
    } else {

      // The byte is signed, so an id above 127 would come out negative and fall into the catch-all
      // branch.
      int messageType = new Integer(pData[5]).intValue();

      DeliveryUtil.log(this, "TPC: Type is " + messageType, 1, null);
      ByteArrayWriter writer = null;
      ByteArrayReader bar = new ByteArrayReader(pData);
      if (messageType == 31) {
        //process kexdh reply message
        UnsignedInteger32 payloadLength = bar.readUINT32();
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        // A fresh reader is passed because processKexDhReply parses the packet header itself from
        // the first byte.
        processKexDhReply(new ByteArrayReader(pData));
      } else if (messageType == 20) {
        //process kexinit message
        UnsignedInteger32 payloadLength = bar.readUINT32();
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        processKexInit(new ByteArrayReader(pData));
      } else if (messageType == 21) {
        //recieve new keys from ssh server
        UnsignedInteger32 payloadLength = bar.readUINT32();
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        int msgID = bar.read(); //21
        DeliveryUtil.log(this, "ID is " + msgID, 1, null);
      } else if (messageType == 52) {
        UnsignedInteger32 payloadLength = bar.readUINT32();
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        DeliveryUtil.log(this, "+++++++++Password Accepted. Login Successful!!",
                         1, null);
      } else if(messageType == 99) {
        // The reader has not been advanced, so these channel message constructors see the whole
        // packet starting at the length field.
        SshMsgChannelSuccess successMsg = new SshMsgChannelSuccess(bar);
        DeliveryUtil.log(this, "+++++++++Channel Success!!",1, null);
        return successMsg;
      }else if(messageType == 100) {
        SshMsgChannelFailure failureMsg = new SshMsgChannelFailure(bar);
        DeliveryUtil.log(this, "+++++++++Channel Failure!!",4, null);
        return failureMsg;
      }else if(messageType == 91) {
        SshMsgChannelOpenConfirmation confirmMsg = new SshMsgChannelOpenConfirmation(bar);
        DeliveryUtil.log(this, "+++++++++Channel Open Confirmed!!",1, null);
        return confirmMsg;
      }else if(messageType == 93) {
        SshMsgChannelWindowAdjust adjustMsg = new SshMsgChannelWindowAdjust(bar);
        DeliveryUtil.log(this, "+++++++++Channel Adjust!!",1, null);
        return adjustMsg;
      }else{
        //catch all
        UnsignedInteger32 payloadLength = bar.readUINT32();
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        DeliveryUtil.log(this, "++++++Unknown msg with ID " + messageType +
                         " catched.", 1, null);
        DeliveryUtil.log(this, "Available bytes are : " + bar.available(), 1,
                         null);

        DeliveryUtil.log(this,
                         "\n\nPadding Adj for message type " + messageType, 1,
                         null);
        // paddingLength is a signed byte, so a value of 128 or more is negative and the loop does
        // not run. The bytes read start right after the padding-length field.
        for (int i = 0; i < paddingLength; i++) {
          int m = bar.read();
          DeliveryUtil.log(this, m + ":", 1, null);
        }
        byte[] leftOvers = new byte[bar.available()];
        DeliveryUtil.log(this, "Leftover Bytes are :", 1, null);
        for (int i = 0; i < bar.available(); i++) {
          leftOvers[i] = (byte)bar.read();
        }
        DeliveryUtil.log(this,
                         "\n LeftOver are " + new String(leftOvers, "ISO-8859-1"),
                         1, null);
      }
      return null;
    }
    }
    
  /**
   * Reads one complete plain packet through readPacket, including its length field, and returns it
   * without parsing. The available count is only logged.
   */
  public byte[] readMessage(InputStream pIn) throws Exception {
    int available = pIn.available();
    DeliveryUtil.log(this,
                     "***TPC:readMessage: Num of available bytes are :" +
                     available, 1, null);
    byte[] data = readPacket(pIn);

    if (data.length == 0) {
      DeliveryUtil.log(this, "Returning as no bytes read", 4, null);
      return null;
    } else {
      return data;
    }
  }

  /**
   * Blocks until exactly pLen bytes have been read into pBuf at pOff, throwing IOException at end
   * of stream. A pLen of 0 returns at once.
   */
  private void readFully(InputStream pIn, byte[] pBuf, int pOff,
                         int pLen) throws IOException {
    while (pLen > 0) {
      int n = pIn.read(pBuf, pOff, pLen);
      if (n < 0) {
        throw new IOException("The socket is EOF");
      }
      pOff += n;
      pLen -= n;
    }
  }

  /**
   * Reads one plain packet straight from the stream: a four-byte length field, then that many
   * bytes. It returns the header and body together, so a length of 28 gives a 32-byte array.
   * Lengths below 2 or above 65535 throw before any body bytes are read. This path bypasses
   * mBuffered, so any bytes already buffered by readBufferedData are not seen here.
   */
  private byte[] readPacket(InputStream pIn) throws IOException {
    byte[] header = new byte[4];
    readFully(pIn, header, 0, 4);
    int len = (int)ByteArrayReader.readInt(header, 0);
    if (len < 2 || len > mData.length) {
      throw new IOException("Invalid packet length " + len);
    }
    byte[] data = new byte[4 + len];
    System.arraycopy(header, 0, data, 0, 4);
    readFully(pIn, data, 4, len);
    return data;
  }

  /**
   * Reads one plain packet and dispatches it like processMessage, but returns nothing. Ids 31 and
   * 20 hand a fresh reader to the key-exchange handlers. For every id except 52, which returns
   * early, the method then logs paddingLength bytes taken right after the padding-length field,
   * followed by the remaining bytes. The available count is only logged.
   */
  public void readAndProcessMessage(InputStream pIn) throws SshException {
    int available;
    try {
      available = pIn.available();
    } catch (IOException ex) {
      throw new SshException("Error in reading data " + ex.getMessage());
    }
    DeliveryUtil.log(this,
                     "***TPC:readMessage: Num of available bytes are :" +
                     available, 1, null);
    byte[] data;
    try {
      data = readPacket(pIn);
    } catch (IOException ex) {
      throw new SshException("Error in reading data " + ex.getMessage());
    }

    if (data.length == 0) {
      DeliveryUtil.log(this, "Returning as no bytes read", 4, null);
    } else {

      int messageType = new Integer(data[5]).intValue();

      DeliveryUtil.log(this, "TPC: Type is " + messageType, 1, null);
      ByteArrayWriter writer = null;
      ByteArrayReader bar = new ByteArrayReader(data);
      byte paddingLength;
      if (messageType == 31) {
        //process kexdh reply message
        UnsignedInteger32 payloadLength;
        try {
          payloadLength = bar.readUINT32();
        } catch (IOException ex) {
          throw new SshException("Error in reading data " + ex.getMessage());
        }
        paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        processKexDhReply(new ByteArrayReader(data));
      } else if (messageType == 20) {
        //process kexinit message
        UnsignedInteger32 payloadLength;
        try {
          payloadLength = bar.readUINT32();
        } catch (IOException ex) {
          throw new SshException("Error in reading data " + ex.getMessage());
        }
        paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        processKexInit(new ByteArrayReader(data));
      } else if (messageType == 21) {
        //recieve new keys from ssh server
        UnsignedInteger32 payloadLength;
        try {
          payloadLength = bar.readUINT32();
        } catch (IOException ex) {
          throw new SshException("Error in reading data " + ex.getMessage());
        }
        paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        // The byte read here is the message id 21 itself.
        DeliveryUtil.log(this, "++++++++TPC-21: I read :" + bar.read() + ":", 1,
                         null);
      } else if (messageType == 52) {
        UnsignedInteger32 payloadLength;
        try {
          payloadLength = bar.readUINT32();
        } catch (IOException ex) {
          throw new SshException("Error in reading data " + ex.getMessage());
        }
        paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TPC: Payload Length is " + payloadLength, 1,
                         null);
        DeliveryUtil.log(this, "TPC: Padding Length is " + paddingLength, 1,
                         null);
        DeliveryUtil.log(this, "+++++++++Password Accepted. Login Successful!!",
                         1, null);

        return;
      } else {
        UnsignedInteger32 payloadLength;
        try {
          payloadLength = bar.readUINT32();
        } catch (IOException ex) {
          throw new SshException("Error in reading data " + ex.getMessage());
        }
        paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "Payload Length is " + payloadLength, 1, null);
        DeliveryUtil.log(this, "Padding Length is " + paddingLength, 1, null);
        DeliveryUtil.log(this, "++++++Unknown msg with ID " + messageType +
                         " catched.", 4, null);
        DeliveryUtil.log(this, "Available bytes are : " + bar.available(), 1,
                         null);
      }

      DeliveryUtil.log(this,
                       "\n\nPadding Adj for message type " + messageType, 1,
                       null);
      // A padding-length byte of 128 or more is negative as a Java byte, so this loop then reads
      // nothing.
      for (int i = 0; i < paddingLength; i++) {
        int m = bar.read();
        DeliveryUtil.log(this, m + ":", 1, null);
      }

      byte[] leftOvers = new byte[bar.available()];
      DeliveryUtil.log(this, "Leftover Bytes are :", 1, null);
      for (int i = 0; i < bar.available(); i++) {
        leftOvers[i] = (byte)bar.read();
      }
      try {
        DeliveryUtil.log(this,
                         "\n LeftOver are " + new String(leftOvers, "ISO-8859-1"),
                         1, null);
      } catch (IOException ioe) {
        throw new SshException(ioe);
      }
    }
  }

  /**
   * Handles the server's KEXDH reply. It parses the host key, f and the signature, and computes K
   * from the server's f, the group values TransportProtocolClient.mP and mG, and the private key
   * in mKeyPair. It then builds the exchange hash and has the MAC factory verify the host-key
   * signature over it. A false result or any exception stops the exchange with SshException before
   * any keys are derived. On success, the session identifier is copied from the hash and the six
   * keys are derived and installed.
   */
  private void processKexDhReply(ByteArrayReader pBar) throws SshException {
    DeliveryUtil.log(this, "SSH_MSG_KEXDH_REPLY received", 1, null);
    try {
      // The length field and the padding-length byte are skipped, and the message id is only
      // logged, which leaves the reader at the host key for SshMsgKexDhReply.
      pBar.readUINT32();
    } catch (IOException ex) {
      throw new SshException("Error in reading data " + ex.getMessage());
    }
    byte paddingLength = (byte)pBar.read();
    DeliveryUtil.log(this, "Msg ID:" + pBar.read(), 1, null);
    SshMsgKexDhReply kexDHReply = new SshMsgKexDhReply(pBar);
    mHostKey = kexDHReply.getServerHostKey();
    mF = kexDHReply.getServerSecret();
    mSignature = kexDHReply.getSignature();
    try {
      DeliveryUtil.log(this,
                       "Hostkey Length is " + mHostKey.length + " and its value is " +
                       new String(mHostKey, "ISO-8859-1"), 1, null);
      DeliveryUtil.log(this,
                       "Sig Length is " + mSignature.length + " and its value is " +
                       new String(mSignature, "ISO-8859-1"), 1, null);

      DeliveryUtil.log(this,
                       "Secret Length is " + mF.bitCount() + " and its value is " +
                       new String(mF.toByteArray(), "ISO-8859-1"), 1, null);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }

    try {

      // f is wrapped as a DH public key in the same group, so the key agreement can combine it
      // with the private key from mKeyPair.
      DHPublicKeySpec serverKeySpec =
        new DHPublicKeySpec(mF, TransportProtocolClient.mP, TransportProtocolClient.mG);
      KeyFactory keyFactory = KeyFactory.getInstance("DH");
      PublicKey serverPubKey = keyFactory.generatePublic(serverKeySpec);
      KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
      keyAgree.init(mKeyPair.getPrivate());
      keyAgree.doPhase(serverPubKey, true);
      // Signum 1 makes the agreement bytes an unsigned magnitude, so a leading 0xFF byte reads as
      // 255 and never as a negative value. A missing key pair fails inside this try and is wrapped
      // in SshException.
      mSecret = new BigInteger(1, keyAgree.generateSecret());

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new SshException(ex);
    }

    calculateExchangeHash();

    boolean result = false;
    try {
      result = mHmacFactory.verifyHostKey(mHostKey, mSignature, mExchangeHash);
    } catch (Exception ex) {
      throw new SshException("Exception while validating host key");
    }
    if (!result)
      throw new SshException("The host key is invalid or was not accepted!");
    DeliveryUtil.log(this, "Host Key Verified!!", 1, null);
    // Sets the session identifier to a fresh copy of the exchange hash just before the keys are
    // derived from it.
    mSessionIdentifier = new byte[mExchangeHash.length];
    System.arraycopy(mExchangeHash, 0, mSessionIdentifier, 0,
                     mSessionIdentifier.length);
    completeKeyExchange();
  }

  /**
   * Reads one encrypted packet from the shared buffer. It decrypts the first block to learn the
   * packet length, then reads and decrypts the rest in whole blocks and appends the MAC bytes. The
   * MAC is checked against mSequenceNoRecv and the counter is incremented. The returned array is
   * the decrypted packet followed by the MAC bytes, starting with the length field. setupNewKeys
   * must have run first so that mSshCipherOut exists.
   */
  public byte[] readEncryptedMessage(InputStream pIn) throws SshException {
    DeliveryUtil.log(this, "In readEncryptedMessage", 1, null);
    byte[] initial = new byte[8];
    ByteArrayWriter message = new ByteArrayWriter();
    message.reset();
    try {
      mRead = readBufferedData(initial, 0, mCipherlen, pIn);
    } catch (IOException ex) {
      throw new SshException("Exception in reading buffered data " +
                             ex.getMessage());
    }
    try {
      DeliveryUtil.log(this,
                       "Read is " + mRead + " :" + new String(initial, "ISO-8859-1"),
                       1, null);
    } catch (IOException ioe) {
      throw new SshException(ioe);
    }

    // The block size is only known once a cipher exists; with blowfish-cbc or 3des-cbc it is 8,
    // the same as the default.
    if (mSshCipherOut != null) {
      mCipherlen = mSshCipherOut.getBlockSize();
    } else {
      mCipherlen = 8;
    }
    if (initial.length != mCipherlen) {
      byte[] tmp = new byte[mCipherlen];
      System.arraycopy(initial, 0, tmp, 0, initial.length);
      initial = tmp;
    }

    int count = mRead;
    if (count < initial.length) {
      try {
        count +=
            readBufferedData(initial, count, initial.length - count, pIn);
      } catch (IOException ex1) {
        throw new SshException("Exception in writing buffered data " +
                               ex1.getMessage());
      }
    }

    int maclen;
    if (mHmacOut != null) {
      maclen = mHmacOut.getMacLength();
    } else {
      maclen = 0;
    }

    byte[] actualBytes = new byte[200];
    byte[] tmp = null;
    if (mSshCipherOut != null) {
      try {
        initial = mSshCipherOut.transform(initial);
      } catch (Exception ex6) {
        throw new SshException("Exception in decrypting packet " +
                               ex6.getMessage());
      }
    }

    try {
      message.write(initial);
    } catch (IOException ex4) {
      throw new SshException("Exception in writing packet " + ex4.getMessage());
    }
    // The length field and padding-length byte are read from the decrypted first block, which is
    // why decryption has to come first.
    int msglen = (int)ByteArrayReader.readInt(initial, 0);
    int padlen = initial[4];

    // The packet must at least fill the rest of the first block and must fit in mData.
    if (msglen < mCipherlen - 4 || msglen > mData.length) {
      throw new SshException("Invalid packet length " + msglen);
    }

    // The first block already holds the length field and blockSize minus 4 further bytes. Example:
    // with block size 8 and length 44, 4 bytes are already in hand and 40 remain. SSH sizes
    // packets so that length plus 4 is a multiple of the block size, which keeps this remainder a
    // whole number of blocks.
    int remaining = msglen - (mCipherlen - 4);

    byte[] decData = null;
    byte[] tempData = null;
    while (remaining > 0) {
      try {
        // Each chunk is rounded down to whole cipher blocks and is at most 65528 bytes, which is
        // mData's 65535 rounded down to a multiple of 8.
        mRead =
            readBufferedData(mData, 0, (remaining < mData.length) ? ((remaining /
                                                                      mCipherlen)
        * mCipherlen) : ((mData.length /
                          mCipherlen) *
        mCipherlen), pIn);
      } catch (IOException ex2) {
        throw new SshException("Exception in reading buffered data " +
                               ex2.getMessage());
      }
      remaining -= mRead;
      byte[] jceData;
      try {
        jceData = mSshCipherOut.transform(mData, 0, mRead);
      } catch (Exception ex7) {
        throw new SshException("Exception in decrypting data " +
                               ex7.getMessage());
      }

      message.write((mSshCipherOut == null) ? mData : jceData, 0,
                    mRead);
    }
    if (mHmacOut != null) {
      try {
        // hmac-sha1 gives 20 MAC bytes. They are appended after the decrypted bytes, and the MAC
        // check receives the whole buffer.
        mRead = readBufferedData(mData, 0, maclen, pIn);
      } catch (IOException ex3) {
        throw new SshException("Exception in reading buffered data " +
                               ex3.getMessage());
      }
      message.write(mData, 0, mRead);
      try {
        if (!mHmacOut.verify(mSequenceNoRecv, message.toByteArray()))
          throw new SshException("Corrupt Mac on input");
      } catch (Exception ex) {
        throw new SshException(ex);
      }
      DeliveryUtil.log(this, "HMAC Verified", 1, null);
    }

    // The receive counter advances once per packet read, and the next packet's MAC check depends
    // on it.
    mSequenceNoRecv++;
    int bytesTransfered = 0;

    bytesTransfered += message.size();
    byte[] msg = message.toByteArray();
    DeliveryUtil.log(this,
                     "******* Returning Factory Decrypted data with size " +
                     msg.length, 1, null);
    return msg;
  }


  /**
   * Same buffering algorithm as the overload that takes the stream first, with the stream as the
   * last argument. It keeps its read count in a local variable and leaves mRead alone. Both
   * overloads share mBuffered, mStartpos and mEndpos, so calls to them can be mixed.
   */
  private int readBufferedData(byte[] pBuf, int pOff, int pLen,
                               InputStream pIn) throws IOException {
    if (mEndpos - mStartpos < pLen) {
      if (mBuffered.length - mEndpos < pLen) {
        System.arraycopy(mBuffered, mStartpos, mBuffered, 0, mEndpos -
                         mStartpos);

        mEndpos -= mStartpos;
        mStartpos = 0;

        if (mBuffered.length - mEndpos < pLen) {
          byte[] tmp = new byte[mBuffered.length + pLen];
          System.arraycopy(mBuffered, 0, tmp, 0, mEndpos);
          mBuffered = tmp;
        }
      }

      while (mEndpos - mStartpos < pLen) {
        int read;
        try {
          read = pIn.read(mBuffered, mEndpos,
                          mBuffered.length - mEndpos);

        } catch (InterruptedIOException ex) {
          read = ex.bytesTransferred;
          ex.printStackTrace();
        }

        if (read < 0) {
          throw new IOException("The socket is EOF");
        }

        mEndpos += read;
      }
    }

    try {
      System.arraycopy(mBuffered, mStartpos, pBuf, pOff, pLen);
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }

    mStartpos += pLen;

    if (mStartpos >= mEndpos) {
      mEndpos = 0;
      mStartpos = 0;
    }

    return pLen;
  }

  /**
   * Sends an unencrypted packet that this class builds itself. The packet is a four-byte length, a
   * padding-length byte, the payload and random padding, with no MAC. The message id sent is the
   * first payload byte; pID is not consulted. After anything other than NEWKEYS (21), it waits 100
   * ms and then reads and dispatches one reply packet.
   */
  public void sendMessage(ByteArrayWriter pMsg, InputStream pIn,
                          OutputStream pOut, int pID) throws Exception {
    mSequenceNo++;
    byte[] msgdata = pMsg.toByteArray();
    int padding = 4;
    int cipherlen = 8;
    // Padding is at least 4 and brings 5 + payload + padding to a multiple of 8. Example: a
    // 26-byte payload gives 35 % 8 = 3, so 5 is added, padding is 9 and 26 + 5 + 9 = 40.
    padding += (cipherlen - ((msgdata.length + 5 + padding) % cipherlen)) % cipherlen;
    ByteArrayWriter message = new ByteArrayWriter();
    // The length field counts the padding-length byte, the payload and the padding, but not its
    // own four bytes: 26 + 1 + 9 = 36 in the example above.
    int len = msgdata.length + 1 + padding;
    message.writeInt(len);
    DeliveryUtil.log(this,
                     "Sending Msg with ID = " + msgdata[0] + " and Msg length is " +
                     len + " and padding len is " + padding, 1, null);
    message.write(padding);
    message.write(msgdata, 0, msgdata.length);
    // Create some padding
    final byte[] pad = new byte[padding];
    // Padding bytes are random rather than zero, taken from the shared generator.
    getSecureRandom().nextBytes(pad);
    message.write(pad);
    byte[] packet = message.toByteArray();
    byte[] mac = null;

    ByteArrayWriter message2 = new ByteArrayWriter();
    message2.write(packet);
    if (mac != null) {
      message2.write(mac);
    }

    DeliveryUtil.log(this,
                     "Msg ID is " + new Integer(message2.toByteArray()[5]).intValue(),
                     1, null);
    pOut.write(message2.toByteArray());
    pOut.flush();
    // no reply is read after SSH_MSG_NEWKEYS
    if (new Integer(message2.toByteArray()[5]).intValue() == 21) {
      return;
    } else {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        // The interrupt flag is restored before the exception is thrown, so callers can still see
        // the interrupt.
        Thread.currentThread().interrupt();
        throw new SshException("Sleep Interrupted " + ex.getMessage());
      }
      readAndProcessMessage(pIn);
    }
  }

  /**
   * Delegates decoding to SshFxpAttributes.decryptMessage and returns whatever message it
   * produces.
   */
  private SSHMessage processAttributes(ByteArrayReader pBar) throws Exception {
    DeliveryUtil.log(this, "In processAttributes", 1, null);
    SshFxpAttributes attributes = new SshFxpAttributes();
    SSHMessage sshMessage = attributes.decryptMessage(pBar);
    return sshMessage;
  }

  /**
   * A parse failure is logged and rethrown unchanged, so the caller still receives the
   * SSHMessageException.
   */
  private SshFxpName processFxpName(ByteArrayReader pBar) throws Exception {
    SshFxpName fxpNameMsg = null;
    try {
      fxpNameMsg = new SshFxpName(pBar);
    } catch (SSHMessageException ex) {
      DeliveryUtil.log(this, "Exception is " + ex.getMessage(), 4, null);
      ex.printStackTrace();
      throw ex;
    }
    return fxpNameMsg;
  }

  /**
   * Scans forward byte by byte and treats the first byte with value 94 as channel data, at
   * whatever position it occurs. It then reads the channel id and returns the data string. It
   * returns null if the reader runs out first.
   */
  public byte[] getChannelData(ByteArrayReader pBar) throws Exception {
    DeliveryUtil.log(this, "In getChannelData()", 1, null);
    int byteRead = -1;
    while ((byteRead = pBar.read()) != -1) {
      // channel data
      if (byteRead == 94) {
        UnsignedInteger32 channelID = pBar.readUINT32();
        DeliveryUtil.log(this, "Channel ID is " + channelID.intValue(), 1, null);
        byte[] dataString = pBar.readBinaryString();
        DeliveryUtil.log(this,
                         "Data is " + new String(dataString, "ISO-8859-1"), 1,
                         null);
        return dataString;
      }
    }
    return null;
  }

  /**
   * Decodes a decrypted packet that carries channel data. After the length and padding-length
   * fields, it scans for a byte of 94 (channel data) or 93 (window adjust). For channel data, the
   * data string holds another length-prefixed string, and the first byte of that inner string
   * chooses the returned message: SFTP handle, data, name, attributes, status or version, or
   * channel close, channel EOF or user-auth results. If no type byte is found, null is returned.
   */
  public SSHMessage processChannelData(ByteArrayReader pBar) throws Exception {
    int byteRead = -1;
    String handle = null;
    UnsignedInteger32 packetLength = pBar.readUINT32();
    int paddingLength = pBar.read();
    DeliveryUtil.log(this, "Packet Length is " + packetLength, 1, null);
    DeliveryUtil.log(this, "Padding Length is " + paddingLength, 1, null);
    while ((byteRead = pBar.read()) != -1) {
      // channel data
      if (byteRead == 94) {
        UnsignedInteger32 channelID = pBar.readUINT32();
        DeliveryUtil.log(this, "** Channel ID is " + channelID.intValue(), 1,
                         null);
        byte[] dataString = pBar.readBinaryString();

        int msgID = -1;
        // pBar now points at the channel payload, so both the unwrapping and any later scanning
        // work inside those bytes.
        pBar = new ByteArrayReader(dataString);
        try {
          // The inner read strips the length prefix from the SFTP packet, leaving its type byte
          // first.
          dataString = pBar.readBinaryString();
          pBar = new ByteArrayReader(dataString);
        } catch (Exception ex) {
          throw new Exception("Exception [" + ex.getMessage() +
                              "] while processing " + dataString);
        }
        msgID = pBar.read();
        DeliveryUtil.log(this, "** Msg ID is " + msgID, 1, null);
        switch (msgID) {
        case 102:
          SshFxpHandle fileHandle = processHandle(pBar);
          return fileHandle;

        case 103:
          return processData(pBar);
        case 104:
          return processFxpName(pBar);
        case 105:
          return processAttributes(pBar);
        case 97:
            SshMsgChannelClose closeMsg = new SshMsgChannelClose(pBar);
            DeliveryUtil.log(this, "Channel Closed",1, null);
            return closeMsg;
        case 101:
            DeliveryUtil.log(this, "Please chk error string for status of previous operation",1,null);
            return processStatus(pBar);
        case 2:
          DeliveryUtil.log(this, "SSH Version message received", 1,
                                      null);
          SshFxpVersion sshVersion = new SshFxpVersion(pBar);
          DeliveryUtil.log(this, "Version is " + sshVersion.getSshVersion(),
                                      1, null);
          return sshVersion;
        case 51:
          SshUserAuthFailure failedAuthMsg = new SshUserAuthFailure(pBar);
          DeliveryUtil.log(this, "Failed Auth Msg", 1, null);
          return failedAuthMsg;
        case 52:
          SshUserAuthSuccess successfulAuthMsg =
            new SshUserAuthSuccess(pBar);
          DeliveryUtil.log(this, "Successful Auth Msg", 1, null);
          return successfulAuthMsg;
        case 96:
            SshMsgChannelEOF eofMsg = new SshMsgChannelEOF(pBar);
                DeliveryUtil.log(this, "File Transfer complete",1, null);
                return eofMsg;
        default:
          // An unknown id leaves the switch, so the while loop keeps scanning the unwrapped bytes
          // for another 94 or 93.
          DeliveryUtil.log(this, "Unknown Message",4, null);
        }
      }
      // window adjust
      else if(byteRead == 93) {
        // The window-adjust message is built from the reader positioned just after its type byte.
        SshMsgChannelWindowAdjust windowAdjustMsg = new SshMsgChannelWindowAdjust(pBar);
        DeliveryUtil.log(this, "Window Adjust Msg", 1, null);
        return windowAdjustMsg;
      }
    }
    DeliveryUtil.log(this, "Returning Null", 1, null);
    return null;
  }

  /**
   * Scans for the first byte with value 94 and decodes everything after it as SFTP data. Unlike
   * processChannelData, it reads no length, padding or channel fields first.
   */
  public SSHMessage processChannelData2(ByteArrayReader pBar) throws Exception {
    int byteRead = -1;
    String handle = null;
    while ((byteRead = pBar.read()) != -1) {
      // channel data
      if (byteRead == 94) {
        return processData(pBar);
      }
    }
    DeliveryUtil.log(this, "Returning Null", 1, null);
    return null;
  }

  /**
   * Builds the SFTP handle reply from the reader positioned after the SFTP type byte.
   */
  private SshFxpHandle processHandle(ByteArrayReader pBar) throws Exception {
    DeliveryUtil.log(this, "In processHandle", 1, null);
    SshFxpHandle handleMsg = new SshFxpHandle(pBar);
    return handleMsg;
  }

  /**
   * Builds the SFTP status reply, which callers inspect to learn whether the previous request
   * succeeded.
   */
  private SshFxpStatus processStatus(ByteArrayReader pBar) throws Exception {
    DeliveryUtil.log(this, "In processStatus", 1, null);
    SshFxpStatus status = new SshFxpStatus(pBar);
    return status;
  }


  /**
   * Delegates to SshFxpData.decryptMessage and casts the result, so a different message type would
   * throw ClassCastException.
   */
  private SshFxpData processData(ByteArrayReader pBar) throws Exception {
    DeliveryUtil.log(this, "In processData", 1, null);
    SshFxpData fxpDataMsg = new SshFxpData();

    SshFxpData dataMsg = (SshFxpData)fxpDataMsg.decryptMessage(pBar);
    return dataMsg;
  }

  public MessageSender getMessageSender() {
    return mMessageSender;
  }

  public void setMessageSender(MessageSender pMessageSender) {
    this.mMessageSender = pMessageSender;
  }

  public OutputStream getTransportProtocolOutputStream() {
    return mTransportProtocolOutputStream;
  }

  public void setTransportProtocolOutputStream(OutputStream pTransportProtocolOutputStream) {
    this.mTransportProtocolOutputStream = pTransportProtocolOutputStream;
  }

  /**
   * Returns null once completeKeyExchange has finished, because it clears this field.
   */
  public byte[] getClientKexInit() {
    return mClientKexInit;
  }

  public void setClientKexInit(byte[] pClientKexInit) {
    this.mClientKexInit = pClientKexInit;
  }

  /**
   * Sends through MessageSender and stores its returned value as the sequence number. After
   * NEWKEYS (21), the method does not parse a reply; it logs whatever one read returns from the
   * bytes the stream reports as available. For any other id, it reads and dispatches one plain
   * reply packet.
   */
  public int sendMessage(ByteArrayWriter pBaw, int pMessageID) throws SshException {
    mSequenceNo =
        mMessageSender.sendMessage(pBaw, mTransportProtocolInputStream, mTransportProtocolOutputStream,
                                   pMessageID);
    DeliveryUtil.log(this, "Msg ID is " + pMessageID, 1, null);
    if (pMessageID == 21) {
      try {
        int len = mTransportProtocolInputStream.available();
        DeliveryUtil.log(this,
                         "Returning as msg ID is 21. Leftover length : " + len,
                         1, null);
        if (len > 0) {
          byte[] leftOvers = new byte[len];
          // A single read call may return fewer than len bytes; whatever it returns is only
          // logged.
          mTransportProtocolInputStream.read(leftOvers);
          DeliveryUtil.log(this,
                           "\n LeftOver are " + new String(leftOvers, "ISO-8859-1"),
                           1, null);
        }
        return mSequenceNo;
      } catch (Exception ex) {
        throw new SshException(ex);
      }
    } else {
      readAndProcessMessage(mTransportProtocolInputStream);
      return mSequenceNo;
    }
  }

  /**
   * Returns the client public value e used in the exchange hash, or null until setE has been
   * called.
   */
  public BigInteger getE() {
    return mE;
  }

  /**
   * Must be set before the KEXDH reply is processed, because calculateExchangeHash hashes e.
   */
  public void setE(BigInteger pE) {
    this.mE = pE;
  }

  /**
   * Must be set before the KEXDH reply arrives, because processKexDhReply uses its private key.
   */
  public void setKeyPair(KeyPair pKeyPair) {
    this.mKeyPair = pKeyPair;
  }

  /**
   * Sends an encrypted packet through MessageSender and then blocks until one encrypted reply has
   * been read. It returns the reply as decrypted packet bytes followed by the MAC bytes.
   */
  public byte[] sendEncryptedMessage(ByteArrayWriter pBaw) throws SshException {
    mSequenceNo =
        mMessageSender.sendEncryptedMessage(pBaw, mTransportProtocolInputStream,
                                            mTransportProtocolOutputStream,
                                            true);
    return readEncryptedMessage(mTransportProtocolInputStream);
  }

  /**
   * Sends an encrypted packet without reading a reply, leaving the caller to call
   * readEncryptedMessage later.
   */
  public void sendEncryptedMessage2(ByteArrayWriter pBaw) throws Exception {
    mSequenceNo =
        mMessageSender.sendEncryptedMessage(pBaw, mTransportProtocolInputStream,
                                            mTransportProtocolOutputStream,
                                            true);
  }

  /**
   * Sends a subsystem message through MessageSender without reading a reply and returns the
   * sequence value it reports.
   */
  public int sendSubsystemMessage(byte[] pMsgData) throws Exception {
    mSequenceNo =
        mMessageSender.sendSubsystemMessage(1, pMsgData, mTransportProtocolInputStream,
                                            mTransportProtocolOutputStream,
                                            true);
    return mSequenceNo;
  }


  public String getClientId() {
    return mClientId;
  }

  /**
   * Must be set before the exchange hash is computed, because it is the first value hashed.
   */
  public void setClientId(String clientId) {
    this.mClientId = clientId;
  }

  public String getServerId() {
    return mServerId;
  }

  /**
   * Must be set before the exchange hash is computed, because it is the second value hashed.
   */
  public void setServerId(String pServerId) {
    this.mServerId = pServerId;
  }


  /**
   * Returns the exchange hash copy used as the session identifier; it is null until the first key
   * exchange has run.
   */
  public byte[] getSessionIdentifier() {
    return mSessionIdentifier;
  }
}
