/*
 * Reads little-endian integers and bit-packed SWF records from a byte array. Each read advances
 * the byte position inherited from BitsReader.
 */
package oracle.xdo.template.flash;

import oracle.xdo.common.io.LE;

/**
 * Parse SWF bit data. 
 */
public class SWFReader extends BitsReader
{
  public SWFReader(byte[] data, int bytePos)
  {
    super(data,bytePos, 0);
  }

  public int readUI8()
  {
    int val = LE.readUInt8(mData,mBytePos);
    mBytePos ++;
    return val;
  }

  public int readUI16()
  {
    int val = LE.readUInt16(mData,mBytePos);
    mBytePos += 2;
    return val;
  }

  public int readSI32()
  {
    int val = LE.readInt32(mData,mBytePos);
    mBytePos += 4;
    return val;
  }

  /**
   * There is no bounds check. At position 10, skipBytes(4) returns 14, and isEOF then reports
   * whether that is at or past the array end.
   */
  public int skipBytes(int bytes)
  {
    mBytePos += bytes;
    return mBytePos;
  }

  public boolean isEOF()
  {
      if( mData.length <= mBytePos)
        return true;
    return false;
  }

  public RECT readRECT()
  {
    RECT rect = new RECT();
    // The first 5 bits give the width of each of the four fields that follow, so an nbits of 15
    // makes the record 5 + 4*15 = 65 bits long.
    int nbits = readBits(5);
    rect.mXmin = readBits(nbits);
    rect.mXmax = readBits(nbits);
    rect.mYmin = readBits(nbits);
    rect.mYmax = readBits(nbits);
    // SWF RECT records are padded to a whole byte, so the leftover bits are skipped before later
    // reads.
    skipFilledBits();
    return rect;
  }
}
