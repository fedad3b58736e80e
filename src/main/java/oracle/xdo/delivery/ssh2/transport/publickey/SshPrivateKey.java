package oracle.xdo.delivery.ssh2.transport.publickey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * A user or host key pair for the publickey and hostbased logins: ssh-rsa or ssh-dss.
 */
public class SshPrivateKey {
  private String mAlgorithm;
  private PrivateKey mPrivateKey;
  private PublicKey mPublicKey;

  SshPrivateKey(String pAlgorithm, PrivateKey pPrivateKey, PublicKey pPublicKey) {
    mAlgorithm = pAlgorithm;
    mPrivateKey = pPrivateKey;
    mPublicKey = pPublicKey;
  }

  public String getAlgorithmName() {
    return mAlgorithm;
  }

  /**
   * @return the public key in the SSH format (RFC 4253 section 6.6).
   */
  public byte[] getPublicKeyBlob() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeString(mAlgorithm);
    if (mPublicKey instanceof RSAPublicKey) {
      baw.writeBigInteger(((RSAPublicKey)mPublicKey).getPublicExponent());
      baw.writeBigInteger(((RSAPublicKey)mPublicKey).getModulus());
    } else {
      DSAPublicKey k = (DSAPublicKey)mPublicKey;
      baw.writeBigInteger(k.getParams().getP());
      baw.writeBigInteger(k.getParams().getQ());
      baw.writeBigInteger(k.getParams().getG());
      baw.writeBigInteger(k.getY());
    }
    return baw.toByteArray();
  }

  /**
   * @return the signature blob of the data: the algorithm name and the signature (for ssh-dss,
   *         r and s as 20 bytes each).
   */
  public byte[] sign(byte[] pData) throws Exception {
    boolean rsa = "ssh-rsa".equals(mAlgorithm);
    Signature s = Signature.getInstance(rsa ? "SHA1withRSA" : "SHA1withDSA");
    s.initSign(mPrivateKey);
    s.update(pData);
    byte[] sig = s.sign();
    if (!rsa) {
      // DER SEQUENCE { INTEGER r, INTEGER s } to r || s
      ByteArrayReader der = new ByteArrayReader(sig);
      der.skip(2);
      byte[] raw = new byte[40];
      for (int i = 0; i < 2; i++) {
        der.read();
        byte[] v = new byte[der.read()];
        der.read(v, 0, v.length);
        byte[] b = new BigInteger(1, v).toByteArray();
        int n = Math.min(b.length, 20);
        System.arraycopy(b, b.length - n, raw, i * 20 + 20 - n, n);
      }
      sig = raw;
    }
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeString(mAlgorithm);
    baw.writeBinaryString(sig);
    return baw.toByteArray();
  }
}
