/*
 * Loads a PEM RSA or DSA private key in two steps. parse reads the key type, the header lines and
 * the Base64 body. toPrivateKey decrypts the body when a DEK-Info header is present, reads the DER
 * integers and builds the Java key pair wrapped in an SshPrivateKey.
 */
package oracle.xdo.delivery.ssh2.transport.publickey;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private key file in the PEM format ("BEGIN RSA PRIVATE KEY" or "BEGIN DSA PRIVATE KEY"), as
 * ssh-keygen -m PEM writes it, optionally encrypted with a passphrase (DEK-Info AES-128-CBC,
 * AES-256-CBC or DES-EDE3-CBC).
 */
public class SshPrivateKeyFile {
  private String mType;
  private Map mHeaders = new HashMap();
  private byte[] mData;

  private SshPrivateKeyFile() {
  }

  public static SshPrivateKeyFile parse(File pFile) throws Exception {
    SshPrivateKeyFile f = new SshPrivateKeyFile();
    StringBuffer body = new StringBuffer();
    boolean inside = false;
    for (String line : Files.readAllLines(pFile.toPath(), StandardCharsets.ISO_8859_1)) {
      line = line.trim();
      if (line.startsWith("-----BEGIN ") && line.endsWith(" PRIVATE KEY-----")) {
        // "-----BEGIN " is 11 characters and " PRIVATE KEY-----" is 17, so "-----BEGIN RSA PRIVATE
        // KEY-----" gives "RSA".
        f.mType = line.substring(11, line.length() - 17);
        inside = true;
      } else if (line.startsWith("-----END ")) {
        break;
      } else if (inside && line.indexOf(':') > 0) {
        // Inside the block, a line with a colon after its first character is a header, split at
        // the first colon; Base64 has no colon, so body lines never match.
        f.mHeaders.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
      } else if (inside) {
        body.append(line);
      }
    }
    // A file with no BEGIN line leaves mType null and fails here too.
    if (!"RSA".equals(f.mType) && !"DSA".equals(f.mType))
      throw new IOException("Not a PEM RSA or DSA private key: " + pFile);
    f.mData = Base64.getDecoder().decode(body.toString());
    return f;
  }

  public SshPrivateKey toPrivateKey(String pPassphrase) throws Exception {
    byte[] der = mData;
    String dekInfo = (String)mHeaders.get("DEK-Info");
    if (dekInfo != null)
      der = decrypt(dekInfo, pPassphrase);

    // Index 0 is the DER version field, which both key layouts skip.
    List ints = readIntegers(der);
    if ("RSA".equals(mType)) {
      // version, n, e, d, p, q, dP, dQ, qInv
      BigInteger[] v = (BigInteger[])ints.toArray(new BigInteger[0]);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      // RSAPrivateCrtKeySpec takes n, e, d, p, q, dP, dQ, qInv, matching indexes 1 to 8.
      PrivateKey priv = kf.generatePrivate(new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
      PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(v[1], v[2]));
      return new SshPrivateKey("ssh-rsa", priv, pub);
    }
    // version, p, q, g, y, x
    BigInteger[] v = (BigInteger[])ints.toArray(new BigInteger[0]);
    KeyFactory kf = KeyFactory.getInstance("DSA");
    // The DSA specs take the key value first: x (index 5) for the private key and y (index 4) for
    // the public one, then p, q and g.
    PrivateKey priv = kf.generatePrivate(new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
    PublicKey pub = kf.generatePublic(new DSAPublicKeySpec(v[4], v[1], v[2], v[3]));
    return new SshPrivateKey("ssh-dss", priv, pub);
  }

  /**
   * Decrypts the key as OpenSSL encrypts it: the key is derived from the passphrase and the first
   * 8 bytes of the IV with MD5 (EVP_BytesToKey, one round).
   */
  private byte[] decrypt(String pDekInfo, String pPassphrase) throws Exception {
    String alg = pDekInfo.substring(0, pDekInfo.indexOf(',')).trim().toUpperCase();
    // The "01" prefix keeps leading zero bytes of the hex IV: "00AB" becomes "0100AB", giving
    // bytes 01 00 AB, and the next line drops the 01, leaving 00 AB.
    byte[] iv = new BigInteger("01" + pDekInfo.substring(pDekInfo.indexOf(',') + 1).trim(), 16).toByteArray();
    iv = java.util.Arrays.copyOfRange(iv, 1, iv.length);
    String transformation;
    String keyAlg;
    int keyLen;
    if (alg.equals("AES-128-CBC")) {
      transformation = "AES/CBC/PKCS5Padding"; keyAlg = "AES"; keyLen = 16;
    } else if (alg.equals("AES-256-CBC")) {
      transformation = "AES/CBC/PKCS5Padding"; keyAlg = "AES"; keyLen = 32;
    } else if (alg.equals("DES-EDE3-CBC")) {
      transformation = "DESede/CBC/PKCS5Padding"; keyAlg = "DESede"; keyLen = 24;
    } else {
      throw new Exception("Unsupported key encryption " + alg);
    }
    // The cipher name is checked before the passphrase, so an unsupported cipher is reported even
    // when no passphrase is given.
    if (pPassphrase == null)
      throw new Exception("The private key needs a passphrase");

    byte[] pass = pPassphrase.getBytes(StandardCharsets.UTF_8);
    byte[] key = new byte[keyLen];
    byte[] prev = new byte[0];
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    // Each round hashes the previous digest, the passphrase and the 8-byte salt. For AES-256, two
    // 16-byte MD5 digests fill the 32-byte key; for DES-EDE3, only the first 8 bytes of the second
    // digest are used.
    for (int filled = 0; filled < keyLen; ) {
      md5.update(prev);
      md5.update(pass);
      md5.update(iv, 0, 8);
      prev = md5.digest();
      int n = Math.min(prev.length, keyLen - filled);
      System.arraycopy(prev, 0, key, filled, n);
      filled += n;
    }
    Cipher c = Cipher.getInstance(transformation);
    // CBC uses the whole IV (16 bytes for AES, 8 for DES-EDE3), while only its first 8 bytes
    // salted the key.
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlg), new IvParameterSpec(iv));
    return c.doFinal(mData);
  }

  /**
   * Reads a DER SEQUENCE of INTEGERs.
   */
  private static List readIntegers(byte[] pDer) throws IOException {
    // A one-element array, so that readLength can advance the position this method shares with it.
    int[] pos = { 0 };
    // 0x30 is the DER SEQUENCE tag; 0x02 below is the INTEGER tag.
    if (pDer.length == 0 || pDer[pos[0]++] != 0x30)
      throw new IOException("Invalid private key (wrong passphrase?)");
    // end is the offset just past the sequence content, checked against the array length.
    int end = readLength(pDer, pos) + pos[0];
    if (end > pDer.length)
      throw new IOException("Invalid private key (wrong passphrase?)");
    List ints = new ArrayList();
    while (pos[0] < end) {
      if (pDer[pos[0]++] != 0x02)
        throw new IOException("Invalid private key (wrong passphrase?)");
      int len = readLength(pDer, pos);
      // DER integers are signed two's complement, which is what BigInteger(byte[]) reads; positive
      // values carry a leading 00 when their top bit is set.
      ints.add(new BigInteger(java.util.Arrays.copyOfRange(pDer, pos[0], pos[0] + len)));
      pos[0] += len;
    }
    return ints;
  }

  private static int readLength(byte[] pDer, int[] pPos) {
    // Short form: a byte below 0x80 is the length itself. Long form: its low 7 bits count the
    // big-endian length bytes that follow, so 82 01 2C gives 300.
    int len = pDer[pPos[0]++] & 0xFF;
    if (len < 0x80)
      return len;
    int n = len & 0x7F;
    len = 0;
    for (int i = 0; i < n; i++)
      len = (len << 8) | (pDer[pPos[0]++] & 0xFF);
    return len;
  }
}
