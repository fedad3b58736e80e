/*
 * Holds the key under which a file delivery request stores its destination path.
 */
package oracle.xdo.delivery.file;

public interface FilePropertyDefinitions
{
  @SuppressWarnings("dontuse")
  public static final String RCS_ID = "$Header$";

  /**
   * file_destination:String
   */
  public static final String FILE_DESTINATION
    = "file_destination:String";
}
