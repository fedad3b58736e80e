package oracle.xdo.template.fo.datatype;

/**
 * Names of the formatting-object properties, and of the internal ones layout keeps beside them.
 */
public interface AttrKey
{
  public static final String FO_FLOW_NAME = "flow-name";
  public static final String FO_CONTENT_TYPE = "content-type";
  public static final String FO_WHITESPACE_TREATMENT = "white-space-treatment";
  public static final String FO_XML_SPACE = "xml:space";
  public static final String FO_CONTENT_WIDTH = "content-width";
  public static final String FO_CONTENT_HEIGHT = "content-height";
  public static final String FO_WIDTH = "width";
  public static final String FO_HEIGHT = "height";
  public static final String FO_BREAK_BEFORE = "break-before";
  /** The decoded content of an instream foreign object (byte[] or String). */
  public static final String FO_FOREIGN_OBJECT = "_xdo_foreign_object";
  /** How many times the object was shrunk to fit (1: to the width, 2: also to the height). */
  public static final String INTERNAL_LAYOUT_COUNT = "_xdo_layout_count";
}
