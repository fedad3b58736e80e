/*
 * Holds a uint32 in a long and rejects values outside 0 to 0xFFFFFFFF at construction.
 */
package oracle.xdo.delivery.ssh2.util;

/**
 * An unsigned 32-bit value (uint32 of the SSH protocols).
 */
public class UnsignedInteger32 extends Number {
  private long mValue;

  public UnsignedInteger32(long pValue) {
    if (pValue < 0 || pValue > 0xFFFFFFFFL)
      throw new NumberFormatException("Not an unsigned 32-bit value: " + pValue);
    mValue = pValue;
  }

  public int intValue() {
    // Above Integer.MAX_VALUE this wraps, so 0xFFFFFFFF gives -1, which still holds the same four
    // bytes for writeInt.
    return (int)mValue;
  }

  public long longValue() {
    return mValue;
  }

  public float floatValue() {
    return mValue;
  }

  public double doubleValue() {
    return mValue;
  }

  public String toString() {
    return String.valueOf(mValue);
  }
}
