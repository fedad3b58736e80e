/*
 * Holds a uint64 as a BigInteger checked against 0 and 2^64-1; add returns a new instance and
 * leaves its argument unchanged.
 */
package oracle.xdo.delivery.ssh2.util;

import java.math.BigInteger;

/**
 * An unsigned 64-bit value (uint64 of the SSH protocols).
 */
public class UnsignedInteger64 extends Number {
  /**
   * 2^64 - 1, the largest uint64.
   */
  private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
  private BigInteger mValue;

  public UnsignedInteger64(String pValue) {
    this(new BigInteger(pValue));
  }

  public UnsignedInteger64(BigInteger pValue) {
    if (pValue.signum() < 0 || pValue.compareTo(MAX) > 0)
      throw new NumberFormatException("Not an unsigned 64-bit value: " + pValue);
    mValue = pValue;
  }

  public static UnsignedInteger64 add(UnsignedInteger64 pValue, int pAdd) {
    // The sum passes through the checking constructor, so adding past MAX, or going below zero
    // with a negative pAdd, throws NumberFormatException.
    return new UnsignedInteger64(pValue.mValue.add(BigInteger.valueOf(pAdd)));
  }

  public BigInteger bigIntValue() {
    return mValue;
  }

  public int intValue() {
    return mValue.intValue();
  }

  public long longValue() {
    // Keeps the low 64 bits, so values above Long.MAX_VALUE come out negative.
    return mValue.longValue();
  }

  public float floatValue() {
    return mValue.floatValue();
  }

  public double doubleValue() {
    return mValue.doubleValue();
  }

  public String toString() {
    return mValue.toString();
  }
}
