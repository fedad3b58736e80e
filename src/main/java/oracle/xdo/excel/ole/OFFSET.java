/*
 * Byte offsets of header fields inside the first 512-byte block, used with seek to patch counts
 * and start blocks after the data is written.
 */
package oracle.xdo.excel.ole;

/** Fixed Offset for each part in the OLE file.
 */
public class OFFSET
{
  public static final String  RCS_ID =
        "$Header$";

  public static final long MAGIC_NUMBER = 0;
  public static final long BAT_COUNT = 0x2C;
  public static final long BAT_ARRAY = 0x4C;
  public static final long ELEMENTS_START = 0x30;
  public static final long SBAT_START = 0x3C;
  public static final long SBAT_COUNT = 0x40;
  public static final long XBAT_START = 0x44;
  public static final long XBAT_COUNT = 0x48;

}
