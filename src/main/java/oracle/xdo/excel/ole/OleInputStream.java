/*
 * Reads one stream by following its block chain through OleReader, holding one block in memory at
 * a time. Entries that getBATType places in small blocks use 64-byte blocks and the others use
 * 512-byte ones. mBufSize trims the final block to the bytes left in the stream. Only read(byte[],
 * int, int) does real work; the other overrides log or delegate.
 */
package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.InputStream;

import oracle.xdo.common.log.Logger;

/**
 * OleStream for reading the OLE file.
 */
public class OleInputStream extends InputStream
{
  public static final String  RCS_ID =
        "$Header$";

  private OleReader mOleReader;
  private int mBATType;

  private int mBlockSize;
  private byte [] mBuf;
  private int mBufSize;
  private int mBufPos;

  private int mStartIndex; // Start block index
  private int mCurIndex; // Current block index
  private int mTotalSize; // Total stream size
  private int mStreamPos; // Current stream pointer

  protected OleInputStream(OleReader ole, Element e)
    throws IOException
  {
    mOleReader = ole;
    mBATType = e.getBATType();
    mBlockSize = blockSize(mBATType);

    mStartIndex = e.getStartIndex();
    mCurIndex = mStartIndex;

    mTotalSize = e.getSize();
    mStreamPos = 0;

    mBuf = ole.readBlock(mBATType, mStartIndex);
    mBufPos = 0;
    // Example: a 40-byte small-block stream gets mBufSize 40, so its 24 padding bytes are never
    // returned.
    if(mTotalSize < mBlockSize) {
      mBufSize = mTotalSize;
    } else {
      mBufSize = mBlockSize;
    }
  }

  private int blockSize(int BATType)
  {
    if(BATType == 0) {
      return Block.BLOCK_SIZE;
    } else {
      return Block.SBLOCK_SIZE;
    }
  }

  @Override
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int left = len;
    int s = 0;

    // A negative index means the chain has already ended, so this call reports end of stream.
    if(mCurIndex <0)
      return -1;

    while(left > 0) {
      // The test is strict, so a read that ends exactly at a block boundary takes the other branch
      // and loads the next block. Example: mBufPos 0, 64 bytes wanted and mBufSize 64 copies 64
      // bytes, then fetches the next index, which leaves mCurIndex negative after the last block.
      if(mBufPos+left < mBufSize) { // We can read all in this block
        System.arraycopy(mBuf, mBufPos, b, off+(len-left), left);
        mStreamPos += left;
        mBufPos += left;
        left = 0;
        break;
      } else {
        s = mBufSize - mBufPos;
        System.arraycopy(mBuf, mBufPos, b, off+(len-left), s);
        mStreamPos += s;
        left = left - s;
        // We need one more block
        mCurIndex = mOleReader.getNextBlockIndex(mBATType, mCurIndex);
        if(mCurIndex < 0)
          break;
        mBuf = mOleReader.readBlock(mBATType, mCurIndex);
        // The bytes left in the stream cap the buffer, so the padding of the last block is
        // skipped.
        if(mTotalSize - mStreamPos < mBlockSize)
          mBufSize = mTotalSize - mStreamPos;
        else
          mBufSize = mBlockSize;
        mBufPos = 0;
      }
    }

    // This may be fewer than len when the chain ends first.
    return (len-left);
  }

  public int readFully(byte [] b)
    throws IOException
  {
    return read(b, 0, b.length);
  }

  public int getStartIndex()
  {
    return mStartIndex;
  }

  public long getFilePointer()
  {
    // The file offset of the current block plus the position inside it.
    long offset = mOleReader.indexToOffset(mBATType, mCurIndex);
    return (offset + mBufPos);
  }

  public long getStreamPointer()
  {
    return mStreamPos;
  }

  public long getStreamSize()
  {
    return mTotalSize;
  }

  @Override
  public int available()
    throws IOException
  {
    return super.available();
  }

  @Override
  public void close()
    throws IOException
  {
    super.close();
  }

  @Override
  public synchronized void mark(int readlimit)
  {
    super.mark(readlimit);
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }

  @Override
  public int read(byte[] b)
    throws IOException
  {
    Logger.log("OleStream.read(b) is not yet supported.", 5);
    return super.read(b);
  }

  @Override
  public synchronized void reset()
    throws IOException
  {
    super.reset();
  }

  @Override
  public long skip(long n)
    throws IOException
  {
    Logger.log("OleStream.skip(n) is not yet supported.", 5);
    return super.skip(n);
  }

  @Override
  public int read()
    throws IOException
  {
    Logger.log("OleStream.read() is not yet supported.", 5);
    return 0;
  }
}
