package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * This class reads the OLE2 structured storage from the file: the header, the block allocation
 * tables, and the directory of elements. The contents of an element are read through
 * OleInputStream.
 */
public class OleReader
{
  private RandomAccessFile mRaf;
  private HeaderInfo mInfo;
  private BAT mBAT;
  private SBAT mSBAT;
  private Vector mElements;

  public OleReader()
  {
  }

  public void open(String path)
    throws IOException
  {
    mRaf = new RandomAccessFile(path, "r");
    try {
      readHeader();
      readBAT();
      readElements();
      mSBAT = new SBAT(mRaf, mBAT, mInfo, (Element)mElements.elementAt(0));
    } catch(IOException e) {
      mRaf.close();
      throw e;
    }
  }

  public void close()
    throws IOException
  {
    if(mRaf != null) {
      mRaf.close();
      mRaf = null;
    }
  }

  private void readHeader()
    throws IOException
  {
    byte [] header = new byte[Block.BLOCK_SIZE];
    if(mRaf.length() < Block.BLOCK_SIZE)
      throw new IOException("Not an OLE2 file: shorter than its header");
    mRaf.seek(0);
    mRaf.readFully(header);

    mInfo = new HeaderInfo();
    mInfo.mMagicNumber = (LE.readInt32(header, (int)OFFSET.MAGIC_NUMBER) & 0xFFFFFFFFL)
                         | ((long)LE.readInt32(header, (int)OFFSET.MAGIC_NUMBER + 4) << 32);
    if(mInfo.mMagicNumber != HeaderInfo.MAGIC_NUMBER)
      throw new IOException("Not an OLE2 file: wrong signature");
    mInfo.mBATCount = LE.readInt32(header, (int)OFFSET.BAT_COUNT);
    mInfo.mElementsStart = LE.readInt32(header, (int)OFFSET.ELEMENTS_START);
    mInfo.mSBATStart = LE.readInt32(header, (int)OFFSET.SBAT_START);
    mInfo.mSBATCount = LE.readInt32(header, (int)OFFSET.SBAT_COUNT);
    mInfo.mXBATStart = LE.readInt32(header, (int)OFFSET.XBAT_START);
    mInfo.mXBATCount = LE.readInt32(header, (int)OFFSET.XBAT_COUNT);
  }

  /**
   * The first 109 BAT block numbers are in the header; the rest are in the XBAT blocks, 127 to a
   * block, with the number of the next XBAT block at its end.
   */
  private void readBAT()
    throws IOException
  {
    mBAT = new BAT();
    byte [] header = new byte[Block.BLOCK_SIZE];
    mRaf.seek(0);
    mRaf.readFully(header);
    int left = mInfo.mBATCount;
    for(int i=0; i<109 && left>0; i++, left--) {
      mBAT.addBAT(readBlock(0, LE.readInt32(header, (int)OFFSET.BAT_ARRAY + i*4)));
    }
    int xbat = mInfo.mXBATStart;
    HashSet visited = new HashSet();
    while(left > 0 && xbat >= 0) {
      if(!visited.add(Integer.valueOf(xbat)))
        throw new IOException("XBAT chain loops at block " + xbat);
      byte [] block = readBlock(0, xbat);
      for(int i=0; i<127 && left>0; i++, left--) {
        mBAT.addBAT(readBlock(0, LE.readInt32(block, i*4)));
      }
      xbat = LE.readInt32(block, 127*4);
    }
    if(left > 0)
      throw new IOException("OLE2 file is truncated: " + left + " BAT blocks missing");
  }

  /**
   * Every entry of the directory is kept, unused ones included, because the entries refer to each
   * other by their index.
   */
  private void readElements()
    throws IOException
  {
    mElements = new Vector();
    int blockNo = mInfo.mElementsStart;
    HashSet visited = new HashSet();
    while(blockNo >= 0) {
      if(!visited.add(Integer.valueOf(blockNo)))
        throw new IOException("Directory chain loops at block " + blockNo);
      byte [] block = readBlock(0, blockNo);
      for(int i=0; i<4; i++) {
        mElements.addElement(new Element(block, i*Element.ELEMENT_SIZE));
      }
      blockNo = mBAT.getNextBlockIndex(blockNo);
    }
    if(mElements.size() == 0 || !((Element)mElements.elementAt(0)).isRoot())
      throw new IOException("OLE2 file has no root entry");
  }

  public HeaderInfo getHeaderInfo()
  {
    return mInfo;
  }

  public Vector getElements()
  {
    return mElements;
  }

  public OleInputStream getInputStream(Element e)
    throws IOException
  {
    return new OleInputStream(this, e);
  }

  /**
   * Reads a 512-byte block (batType 0) or a 64-byte small block of the root stream (batType 1). A
   * negative index, as an empty stream has, gives a block of zeros.
   */
  public byte [] readBlock(int batType, int index)
    throws IOException
  {
    int size = (batType == 0) ? Block.BLOCK_SIZE : Block.SBLOCK_SIZE;
    byte [] block = new byte[size];
    long offset = indexToOffset(batType, index);
    if(offset < 0)
      return block;
    if(offset + size > mRaf.length()) {
      Logger.log("Block " + index + " lies past the end of the file.", 5);
      throw new IOException("OLE2 file is truncated at block " + index);
    }
    mRaf.seek(offset);
    mRaf.readFully(block);
    return block;
  }

  /**
   * The next block in the chain, or a negative number at its end.
   */
  public int getNextBlockIndex(int batType, int index)
  {
    if(batType == 0) {
      if(index < 0)
        return BAT.END_BLOCK;
      return mBAT.getNextBlockIndex(index);
    }
    return mSBAT.getNextSBlockIndex(index);
  }

  /**
   * The file offset of a block, or -1 when there is no such block.
   */
  public long indexToOffset(int batType, int index)
  {
    if(index < 0)
      return -1;
    if(batType == 0)
      return Block.indexToOffset(index);
    return mSBAT.indexToOffset(index);
  }
}
