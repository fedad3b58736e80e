/*
 * Collects directory entries in order and writes them as the directory stream. It records the
 * stream's first block in the header, writes four 128-byte entries per 512-byte block, pads the
 * last block with zeroed entries, and registers each block in the BAT. updateRootInfo must run
 * before writeTo, because entries are serialized as they stand.
 */
package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/** This class handles the table of elements in the OLE file.
 */
public class ElementTable
{
  public static final String  RCS_ID =
        "$Header$";

  private static final int ELEMENT_SIZE = 128;

  private Vector mElements = new Vector();

  public void addElement(Element e)
  {
    mElements.addElement(e);
  }

  public int size()
  {
    return mElements.size();
  }

  public void updateRootInfo(int start, int size)
  {
    int count = mElements.size();
    for(int i=0; i<count; i++) {
      Element e = (Element)mElements.elementAt(i);
      if(e.getType() == Element.TYPE_ROOT) {
        e.setStartIndex(start);
        e.setSize(size);
      }
    }
  }

  public void writeTo(RandomAccessFile out, BATWriter bw)
    throws IOException
  {
    int startBlock = Block.offsetToIndex(out.getFilePointer());
    long current = out.getFilePointer();
    out.seek(OFFSET.ELEMENTS_START);
    LE.writeInt32(startBlock, out);
    out.seek(current);

    byte [] pad = new byte[ELEMENT_SIZE];
    LE.memset(0 , pad, 0, ELEMENT_SIZE-1);

    int numElements = mElements.size();
    // Example: 5 entries need 640 bytes, so 2 blocks, the second holding one entry and three pads;
    // with no entries, one all-pad block is written.
    int numBlocks = Block.blocks(numElements*ELEMENT_SIZE);

    for(int i=0; i<numBlocks; i++) {
      for(int j=0; j<4; j++) {
        int index = i*4+j;
        if(index < numElements) {
          Element e = (Element)mElements.elementAt(index);
          e.writeTo(out);
        } else { // Extend elements block
          out.write(pad);
        }
      }

      // Update BAT table
      if(i==numBlocks-1) {
        // Called only after the block's bytes are written, because BATWriter checks the file
        // pointer against the block it expects.
        bw.addBlock(BAT.END_BLOCK);
      } else {
        bw.addBlock(BAT.NORMAL_BLOCK);
      }
    }
  }
}
