package oracle.xdo.delivery.filter;

/**
 * A conversion of a document file into another format for a delivery, e.g. PDF to PCL for a
 * printer.
 */
public interface Filter
{
  /** Converts the input file into the output file. */
  public void generate(String inputFile, String outputFile) throws Exception;

  /** The MIME type of the output. */
  public String getOutputFormat();

  public boolean isInputFormatSupported(String type);

  public void setCopies(int numCopies);

  public void setMedia(String media);

  public void setOrientations(int orientation);

  public void setPageRanges(String range);

  public void setSides(String sides);
}
