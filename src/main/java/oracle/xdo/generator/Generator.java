package oracle.xdo.generator;

import java.io.IOException;

/**
 * A page-oriented output driver: open a file, start pages, draw, close.
 */
public interface Generator
{
  /**
   * Coordinate system with the origin at the top left of the page and y growing downwards.
   */
  public static final int COORDINATE_TOP_LEFT = 0;
  /**
   * Coordinate system with the origin at the bottom left of the page and y growing upwards.
   */
  public static final int COORDINATE_BOTTOM_LEFT = 1;

  /**
   * Opens the output file.
   * @param path file to write
   * @throws IOException when the file cannot be written
   */
  public void open(String path) throws IOException;

  /**
   * @param system COORDINATE_TOP_LEFT or COORDINATE_BOTTOM_LEFT
   */
  public void setCoordinateSystem(int system);

  /**
   * Ends the current page, if any, and starts a new one.
   * @param width page width in points
   * @param height page height in points
   */
  public void newPage(float width, float height);

  /**
   * Ends the last page and finishes the output.
   */
  public void close();
}
