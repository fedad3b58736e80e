/*
 * Wraps one 128-byte directory entry copied out of a larger block, and reads and writes its fields
 * at fixed little-endian offsets. Readers use getBATType to choose 512-byte or 64-byte blocks for
 * the entry's stream. Writers copy the raw bytes through getData and then patch the start block
 * and size.
 */
package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.Hex;

/**
 * Element defines the information of the file and directory.
 * It is a 128 byte block.
 */
public class Element
{
  public static final String  RCS_ID =
        "$Header$";

  // Constant values that will be widely used in this package.
  public static final int OFFSET_TYPE = 66; // Ole file type
  public static final int OFFSET_COLOR = 67; // Color
  public static final int OFFSET_PREV = 68; // Prev element id
  public static final int OFFSET_NEXT = 72; // Next element id
  public static final int OFFSET_CHILD = 76; // Child element id
  public static final int OFFSET_START_INDEX = 116; // Start Block number
  public static final int OFFSET_SIZE = 120; // File size
  public static final int ELEMENT_SIZE = 128; // Data size for one element

  private byte [] mData;

  /**
   * Copies the entry, so the setters change only this object and never the source block; start
   * plus 128 must fit inside that block.
   */
  public Element(byte [] block, int start)
  {
    mData = new byte[ELEMENT_SIZE];
    System.arraycopy(block, start, mData, 0, ELEMENT_SIZE);
  }

  public boolean isUnused()
  {
    // Tests the first UTF-16 unit of the name area; a zero there marks an unused slot.
    int ck = LE.readUInt16(mData, 0);
    if(ck == 0) {
      return true;
    } else {
      return false;
    }
  }

  public int getBATType()
  {
    // Example: a file entry of 4095 bytes gives 1 (small blocks) and one of 4096 gives 0; the root
    // entry is always 0 because its own stream holds the small blocks.
    int type = getType();
    int size = getSize();

    // 0: stored in big blocks (BAT), 1: stored in small blocks (SBAT)
    if(type == TYPE_ROOT || size >= Block.MAX_SFILE_SIZE)
      return 0;
    else
      return 1;
  }

  public void writeTo(RandomAccessFile out)
    throws IOException
  {
    out.write(mData);
  }

  public int getStartIndex()
  {
    return LE.readInt32(mData, OFFSET_START_INDEX);
  }

  public void setStartIndex(int index)
  {
    LE.writeInt32(index, mData, OFFSET_START_INDEX);
  }

  public int getType()
  {
    return LE.readInt8(mData, OFFSET_TYPE);
  }

  public void setType(int type)
  {
    LE.writeInt8(type, mData, OFFSET_TYPE);
  }

  public int getSize()
  {
    return LE.readInt32(mData, OFFSET_SIZE);
  }

  public void setSize(int size)
  {
    LE.writeInt32(size, mData, OFFSET_SIZE);
  }

  /**
   * Returns the internal array itself, so writes into it change this element.
   */
  public byte [] getData()
  {
    return mData;
  }

  public String getName()
  {
    // The length at offset 64 is in bytes and counts a two-byte terminator: "Workbook" is stored
    // with 18, which leaves 16 bytes, or 8 characters.
    int nameSize = LE.readUInt16(mData, 64);
    String str = "";
    if(nameSize == 0)
      return null;
    try {
      str = new String(mData, 0, nameSize-2, "UTF-16LE");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return str;
  }

  public boolean isWorkbook()
  {
    String name = getName();
    if(name != null && name.equals("Workbook")) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isRoot()
  {
    int type = getType();
    if(type == TYPE_ROOT) {
      return true;
    } else {
      return false;
    }
  }

  public int getPrev()
  {
    return LE.readInt32(mData, OFFSET_PREV);
  }

  public int getNext()
  {
    return LE.readInt32(mData, OFFSET_NEXT);
  }

  public int getChild()
  {
    return LE.readInt32(mData, OFFSET_CHILD);
  }

  public int getColor()
  {
    return LE.readInt8(mData, OFFSET_COLOR);
  }

  public void dump()
  {
    int nameSize = LE.readUInt16(mData, 64);
    String str = "";

    if(nameSize == 0)
      return;

    try {
      str = new String(mData, 0, nameSize-2, "UTF-16LE");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // Logs the name, the start block, that block's file offset ((index+1)*512, because the header
    // fills the first 512 bytes) and the size, all in hex.
    int startBlock = LE.readInt32(mData, OFFSET_START_INDEX);
    int size = LE.readInt32(mData, OFFSET_SIZE);
    long offset = Block.indexToOffset(startBlock);

    Logger.log("["+str+"] startBlock="+Hex.hex(startBlock)+"("+Hex.hex(offset)+") len="+Hex.hex(size),
      1);
  }

  public final static int TYPE_DIR = 1;
  public final static int TYPE_FILE = 2;
  public final static int TYPE_ROOT = 5;
}
