package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * This class writes the Block Allocation Table(BAT) definition of
 * the OLE2 file.
 * The BAT itself is the fundamental file storage mechanism for OLE files that
 * hold an OLE2 structured storage file.  A block is a 512 octet "page" in the
 * file.  Block 0 begins at offset 512 in the file. A BAT is contained in blocks
 * dedicating each block to hold 128 32 bit block numbers, this effectively adds
 * 1 block for every 128 blocks. The header block contains 109 pointers to BAT
 * blocks, an extended BAT can be linked to new BAT blocks linked in the header.
 */
public class BATWriter
{
  public static final String  RCS_ID =
        "$Header$";

  private BATArrayWriter mBATArrayWriter;
  private RandomAccessFile mRaf;
  private long mBATOffset;    // the offset of the BAT block currently used.
  private int mStartBlock;    // the start index of the BAT that is used for current Block
  private int mEndBlock;      // the end index of the BAT that is used for this Block
  private int mNextBlock;     // current block index.
  private static final int NO_PREV_BLOCK = -1;
  private long mPrevOffset;  // previous block position

  public BATWriter(RandomAccessFile raf)
    throws IOException
  {
    mPrevOffset = NO_PREV_BLOCK;

    mBATArrayWriter = new BATArrayWriter(raf, this);
    mRaf = raf;
    init();
  }

  private void init()
    throws IOException
  {
    // When this is created straight after the 512-byte header, this first BAT block is index 0.
    mBATOffset = mRaf.getFilePointer();

    mStartBlock = 0;
    mEndBlock = mStartBlock + 127;  // 128 - 1
    mNextBlock = 0;
    writeDummyBAT();
    addBlock(BAT.BAT_BLOCK); // The first block of the OLE2 file is a BAT.
    mBATArrayWriter.addBAT(Block.offsetToIndex(mBATOffset));
  }

  private void writeDummyBAT()
    throws IOException
  {
    byte [] block = new byte[Block.BLOCK_SIZE];
    LE.memset(255, block, 0, Block.BLOCK_SIZE-1);
    mRaf.write(block);
  }

  /**
   * Add one status to the BAT.
   * The BAT status can be one of followings.
   *  If it is the FAT block, the block index is set to -3.
   *  If it is the block that is used by other structures, the block index is 0.
   *  If it is the unused block, the block index is -1.
   *  If it is the End block, the block index is -2.
   */
  public void addBlock(int type)
    throws IOException
  {
    // addBlock is called after the block is written, so the pointer is one block past it. After
    // writing block 5 the pointer is 3584, offsetToIndex gives 6, and 6 minus 1 gives 5.
    int blockNo = Block.offsetToIndex(mRaf.getFilePointer())-1;
    if(blockNo != mNextBlock) {
      Logger.log("BATWriter: Fatal Error! - Something wrong happened. BAT will be corrupted.", 5);
    }

    // The entry for block n sits at (n - mStartBlock)*4 inside the current BAT block. For example,
    // block 130 in the BAT block starting at 128 is at byte 8.
    long offset = mBATOffset + (mNextBlock-mStartBlock)*4;
    switch(type) {
    case BAT.END_BLOCK:
      // A NORMAL block's entry stays unwritten until the next chained block arrives and stores its
      // own index there. END closes the chain.
      if(mPrevOffset > 0) {
        setValue(mNextBlock, mPrevOffset);
      }
      setValue(BAT.END_BLOCK, offset);
      mPrevOffset = NO_PREV_BLOCK;
      break;
    case BAT.NORMAL_BLOCK:
      if(mPrevOffset > 0) {
        setValue(mNextBlock, mPrevOffset);
      }
      // Remember this entry so that the next NORMAL or END block can store its index in it. BAT
      // and XBAT blocks leave it untouched, so a pending chain skips over them.
      mPrevOffset = offset;
      break;
    default:
      setValue(type, offset);
      break;
    }

    // Filling the last entry of a BAT block starts the next BAT block, which takes the following
    // index for itself.
    if(mNextBlock == mEndBlock) { // current BAT block is full.
      createNewBAT();
    } else {
      mNextBlock++;
    }
  }

  private void setValue(int val, long offset)
    throws IOException
  {
    long posBak = mRaf.getFilePointer();
    mRaf.seek(offset);
    LE.writeInt32(val, mRaf);
    mRaf.seek(posBak);
  }

  private void createNewBAT()
    throws IOException
  {
    // The new BAT block is written right after the block just recorded, so its own index equals
    // mNextBlock.
    mBATOffset = mRaf.getFilePointer();
    mStartBlock = mEndBlock + 1;
    mEndBlock = mStartBlock + 127; // 128 - 1
    mNextBlock = mStartBlock;
    writeDummyBAT();
    addBlock(BAT.BAT_BLOCK); // Allocate this block to BAT
    mBATArrayWriter.addBAT(Block.offsetToIndex(mBATOffset));
  }
}
