package oracle.xdo.excel.ole;

/**
 * Header information of the OLE2 file.
 */
public class HeaderInfo
{
  public static final String  RCS_ID =
        "$Header$";

  public static final long MAGIC_NUMBER = -2226271756974174256L;

  /**
   * This is a plain holder with public fields; nothing here checks their values.
   */
  public long mMagicNumber;
  public int mBATCount; // how many BAT blocks in this file
  public int mElementsStart; // block index that contains the Element as start
  public int mSBATStart;
  public int mSBATCount;
  public int mXBATStart;
  public int mXBATCount;
}
