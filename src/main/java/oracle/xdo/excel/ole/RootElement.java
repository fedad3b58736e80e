package oracle.xdo.excel.ole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * The Root entry holds multiple small files. This class is used to handle the
 * contents of the root stream and small files.
 */
public class RootElement
{
  public static final String  RCS_ID =
        "$Header$";

  private ByteArrayOutputStream mRoot;
  private ByteArrayOutputStream mSBAT;
  private boolean mHasElements;

  public RootElement()
  {
    mRoot = new ByteArrayOutputStream();
    mSBAT = new ByteArrayOutputStream();
    mHasElements = false;
  }

  private int nextBlockIndex()
  {
    // The next small-block index is the root stream length in 64-byte units. For example, 192
    // bytes gives index 3.
    return (mRoot.size()/Block.SBLOCK_SIZE);
  }

  public void addElement(Element e, OleReader in)
    throws IOException
  {
    int size = e.getSize();
    // Only streams of 1 to 4095 bytes belong in the root stream.
    if(size == 0 || size >= Block.MAX_SFILE_SIZE) {
      Logger.log("Internal error: tried to add directory or big file to root", 5);
      return;
    }
    int newStartBlock = nextBlockIndex();
    int blockNo = e.getStartIndex();
    byte [] buf = new byte[4]; // one 32bit SBAT entry

    // Modify the start index of the element
    if(blockNo >= 0)
      e.setStartIndex(newStartBlock);

    HashSet visited = new HashSet();
    while(blockNo >= 0) {
      if(!visited.add(Integer.valueOf(blockNo))) {
        throw new IOException("Small block chain loops at block " + blockNo);
      }
      // Each appended block gets one SBAT entry in the same order, so entry n describes small
      // block n of the root stream.
      byte [] block = in.readBlock(1, blockNo);
      mRoot.write(block);

      // Update the Block table.
      blockNo = in.getNextBlockIndex(1, blockNo);
      if(blockNo >= 0) {
        // This is read after the write, so it already points at the slot the next block will take.
        int nextBlock = nextBlockIndex();
        LE.writeInt32(nextBlock, buf, 0);
        mSBAT.write(buf);
      } else {
        // The terminator read from the source chain is copied unchanged.
        LE.writeInt32(blockNo, buf, 0);
        mSBAT.write(buf);
      }
    }

    mHasElements = true;
  }

  /**
   * Appends a stream of 1 to 4095 bytes in 64-byte small blocks and points the element at them.
   */
  public void addElement(Element e, byte [] data)
    throws IOException
  {
    int newStartBlock = nextBlockIndex();
    int count = (data.length + Block.SBLOCK_SIZE - 1) / Block.SBLOCK_SIZE;
    byte [] buf = new byte[4]; // one 32bit SBAT entry

    e.setStartIndex(newStartBlock);
    for(int i=0; i<count; i++) {
      LE.writeInt32((i < count-1) ? newStartBlock+i+1 : BAT.END_BLOCK, buf, 0);
      mSBAT.write(buf);
    }
    mRoot.write(data);
    mRoot.write(new byte[count*Block.SBLOCK_SIZE - data.length]);
    mHasElements = true;
  }

  public InputStream getSBATInputStream()
  {
    byte [] data = mSBAT.toByteArray();
    return new ByteArrayInputStream(data);
  }

  public InputStream getRootInputStream()
  {
    byte [] data = mRoot.toByteArray();
    return new ByteArrayInputStream(data);
  }

  public boolean hasElements()
  {
    return mHasElements;
  }
}
