package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;

/**
 * This class writes the BAT_Array structure into the OLE2 file.
 * The BAT_Array consists of 109 32bit pointers to the blocks that make up the
 * BAT. When writing a new BAT into the file, one pointer should be added into
 * BAT_Array.
 * When the header block of the OLE2 file runs out of the space to hold the BAT
 * pointers, the new BAT Array should be created and linked to current BAT_Array.
 */
public class BATArrayWriter
{
  public static final String  RCS_ID =
        "$Header$";

  private RandomAccessFile mRaf;
  private BATWriter mBATWriter;
  private long mOffset;        // current writing offset of BAT Array.
  private boolean mInHeader;   // current writing position is in the header block or not
  private int mCount;          // the number of BAT pointers for current block
  private int mTotalCount;     // the number of total BAT pointers
  private int mXBATCount;      // the number of XBAT blocks allocated for this file

  public BATArrayWriter(RandomAccessFile raf, BATWriter bw)
  {
    mRaf = raf;
    mBATWriter = bw;
    mOffset = OFFSET.BAT_ARRAY;
    mInHeader = true;
    mCount = 0;
    mXBATCount = 0;
  }

  /**
   * Writes the value at the given offset, then restores the file pointer so that sequential block
   * writing resumes where it was.
   */
  private void setValue(int val, long offset)
    throws IOException
  {
    long posBak = mRaf.getFilePointer();
    mRaf.seek(offset);
    LE.writeInt32(val, mRaf);
    mRaf.seek(posBak);
  }

  /**
   * Add one pointer to the BAT_Array.
   */
  public void addBAT(int blockNo)
    throws IOException
  {
    if(mInHeader) {
      addBATInHeader(blockNo);
    } else {
      addBATInXBAT(blockNo);
    }
  }

  private void addBATInHeader(int blockNo)
    throws IOException
  {
    // The header space to hold the BAT pointers is full.
    // Create new Block to hold a new BAT_Array.
    if(mCount == HEAD_MAX_COUNT) {
      // XBAT blocks are used only after all 109 header slots hold pointers.
      createNewXBAT();
      addBATInXBAT(blockNo);
    } else {
      setValue(blockNo, mOffset+mCount*4);
      mCount++;
      mTotalCount++;
      setValue(mTotalCount, OFFSET.BAT_COUNT);
    }
  }

  private void addBATInXBAT(int blockIndex)
    throws IOException
  {
    // Create new XBAT Block to hold BAT here
    if(mCount == XBAT_MAX_COUNT) {
      // An XBAT block holds 127 pointers. Its last four bytes, at 127*4 = 508, are kept for the
      // link to the next XBAT block.
      createNewXBAT();
    }

    setValue(blockIndex, mOffset+mCount*4);
    mCount++;
    mTotalCount++;
    setValue(mTotalCount, OFFSET.BAT_COUNT); // Update Total BAT count
  }

  private void writeDummyBATArray()
    throws IOException
  {
    byte [] block = new byte[Block.BLOCK_SIZE];
    // Filling with 255 makes unused pointer slots read as -1.
    LE.memset(255, block, 0, Block.BLOCK_SIZE-1);
    mRaf.write(block);
  }

  private void createNewXBAT()
    throws IOException
  {
    long prevOffset = mOffset;

    // The XBAT block goes at the current file position, so that position must be taken before
    // writeDummyBATArray moves past it.
    mOffset = mRaf.getFilePointer();
    mCount = 0;
    writeDummyBATArray(); // Write dummy block for XBAT array
    mBATWriter.addBlock(BAT.XBAT_BLOCK);  // Add BAT Block for this Block

    int blockNo = Block.offsetToIndex(mOffset);
    // The first XBAT block is linked from the header. Each later one is linked from the previous
    // block's slot at byte 508.
    if(mInHeader) {
      setValue(blockNo, OFFSET.XBAT_START);
    } else {
      setValue(blockNo, prevOffset+508); // Hold the link in the last part
    }

    // Update the number of XBAT blocks
    mXBATCount++;
    setValue(mXBATCount, OFFSET.XBAT_COUNT);

    // Once one XBAT block exists, all later pointers go into XBAT blocks.
    mInHeader = false;
  }

  private static final int HEAD_MAX_COUNT = 109;
  private static final int XBAT_MAX_COUNT = 127;
}
