package oracle.xdo.excel.ole;

/**
 * This class defines the Block definition.
 */
public class Block
{
  public static final String  RCS_ID =
        "$Header$";

  // Constant values that will be widely used in this package.
  public static final int BLOCK_SIZE = 512; // 512byte
  public static final int SBLOCK_SIZE = 64;  // 64byte
  public static final int MAX_SFILE_SIZE = 4096; // 4K

  public static int blocks(int dataSize, int count)
  {
    int total = dataSize * count;
    // Rounds up: 512 bytes gives 1 and 513 gives 2. Because of integer division toward zero, 0
    // bytes also gives 1.
    return ((total-1)/512) + 1;
  }

  public static int blocks(int numBytes)
  {
    return ((numBytes-1)/512) + 1;
  }

  public static int offsetToIndex(long offset)
  {
    // Block 0 starts at offset 512, after the header, so offset 1024 is index 1.
    return (int)((offset/512)-1);
  }

  public static long indexToOffset(int index)
  {
    return ((long)(index+1))*512;
  }
}
