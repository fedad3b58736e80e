package oracle.xdo.excel.ole;

import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * This class defines the Block Allocation Table(BAT) definition.
 * The BAT is the most important structure in the OLE2 file.
 */
public class BAT
{
  public static final String  RCS_ID =
        "$Header$";

  private Vector mBAT;

  public BAT()
  {
    mBAT = new Vector();
  }

  public void addBAT(byte [] batBlock)
  {
    // Each BAT block holds 128 little-endian 32-bit entries, so batBlock must be at least 512
    // bytes long. Entries are appended in the order the blocks are added.
    for(int i=0; i<128; i++) {
      int index = LE.readInt32(batBlock, i*4);
      mBAT.addElement(new Integer(index));
    }
  }

  public int getNextBlockIndex(int curIndex)
  {
    // curIndex must be below the number of entries added so far, which is 128 for each added
    // block.
    Integer index = (Integer)mBAT.elementAt(curIndex);
    return index.intValue();
  }

  public static final int NORMAL_BLOCK = 0;
  public static final int UNUSED_BLOCK = -1;
  public static final int END_BLOCK = -2;
  public static final int BAT_BLOCK = -3;
  public static final int XBAT_BLOCK = -4;
}
