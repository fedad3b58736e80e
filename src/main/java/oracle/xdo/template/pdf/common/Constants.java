/*
 * Holds the shared vocabulary of the template and merge code: integer codes for field types,
 * visibility, alignment, value kinds and signature positions, and string keys for configuration
 * properties, field attributes, encryption options, background settings, output splitting and
 * navigator metadata. Every member is a compile-time constant, so its value is copied into each
 * class that reads it, and changing a value needs those classes rebuilt too. Interface fields are
 * implicitly public, static and final, and a class that implements this interface can use the
 * names without qualification.
 */
package oracle.xdo.template.pdf.common;

/**
 * Constants used throughout template and merge utilities.
 */

public interface Constants
{
  public static final String RCS_ID =
    "$Header$";

  // Field type constants
  public final static int TEXT_FIELD = 100;
  /**
   * Field type codes run from 100 to 106, but they are not in declaration order: the combo box
   * takes 106 and the signature field takes 105.
   */
  public final static int CHECK_BOX = 101;
  public final static int RADIO_BUTTON = 102;
  public final static int PUSH_BUTTON = 103;
  public final static int LIST_BOX = 104;
  public final static int COMBO_BOX = 106;
  public final static int SIGNATURE_FIELD = 105;

  /**
   * The FIELD_TYPE_ names repeat the codes above one for one, so TEXT_FIELD and
   * FIELD_TYPE_TEXT_FIELD compare equal. The value -1 lies outside the 100–106 range, so it can
   * never be mistaken for a real field type.
   */
  public final static int FIELD_TYPE_UNKNOWN = -1;
  public final static int FIELD_TYPE_TEXT_FIELD = 100;
  public final static int FIELD_TYPE_CHECK_BOX = 101;
  public final static int FIELD_TYPE_RADIO_BUTTON = 102;
  public final static int FIELD_TYPE_PUSH_BUTTON = 103;
  public final static int FIELD_TYPE_LIST_BOX = 104;  
  public final static int FIELD_TYPE_COMBO_BOX = 106;
  public final static int FIELD_TYPE_SIGNATURE_FIELD = 105;


  /**
   * These attribute constants map short member names to readable key strings. Code should look up
   * the key string, not the member name.
   */
  public final static String ATTR_V = "FieldValue";
  public final static String ATTR_T = "FieldName";
  public final static String ATTR_Ff = "FieldMaskBits";
  public final static String ATTR_TU = "FieldDescription";

  // Document object allocation constants
  public final static String OBJECT_NUMBERS = "ObjectNumbers";
  /**
   * Each value here is a distinct string key. It can name its own entry in a single keyed store
   * without clashing with the others.
   */
  public final static String OBJECT_STORAGE = "ObjectStorage";
  public final static String OBJECT_REUSE_NUMBERS = "ObjectReuseNumbers";
  public final static String OBJECT_ALLOCATION_FLAGS = "ObjectAllocationFlags";
  public final static String OBJECT_TYPES = "ObjectTypes";
  public final static String OBJECT_CLONE_FLAGS = "ObjectCloneFlags";
  public final static String OBJECT_NEW_ARRAY = "ObjectNewArray"; // This array is based on cloned objects

  public final static int TEMPLATE_TYPE_0 = 0; //standard PDF format
  public final static int TEMPLATE_TYPE_1 = 1; //standard PDF format
  public final static int TEMPLATE_TYPE_2 = 2; //XPS format
  public final static int TEMPLATE_TYPE_3 = 3; //repeatable field - after refactoring, can not be here
  public final static int TEMPLATE_TYPE_4 = 4; //repeatable field, should be ignored by this engine

  // Align 
  public static final int LEFT_ALIGNMENT = 0;
  /**
   * The alignment codes follow left-to-right order on the page: left is 0, center is 1 and right
   * is 2. So a value of 1 means centered, even though CENTER is declared last.
   */
  public static final int RIGHT_ALIGNMENT = 2;
  public static final int CENTER_ALIGNMENT = 1; 

  // Font
  public static final String FONT_DEFAULT = "default";
  /**
   * FONT_DEFAULT_TTF has the same value as FONT_DEFAULT. A lookup keyed on either one reaches the
   * same entry.
   */
  public static final String FONT_DEFAULT_TTF = "default";

  // please note that the following font setting is used for template only
  public static final String FONT_KEY = "FontKey";
  public static final String FONT_NAME = "FontName";
  public static final String FONT_BASE_NAME = "BaseFontName";
  public static final String FONT_COLOR = "FontColor";
  public static final String FONT_SIZE = "FontSize";
  public static final String FONT_SUBSTITUTE = "font-substitute"; //e.g. 'FONT_SUBSTITUTE = FOP0011'

  // Fields Attributes
  public final static String FIELD_KEY = "FieldKey";
  public final static String FIELD_LENGTH = "FieldLength";
  public final static String FIELD_HEIGHT = "FieldHeight";
  public final static String FIELD_TYPE = "FieldType";
  public final static String FIELD_READONLY = "read-only";
  public final static String FIELD_SHORT_DESC = "FieldShortDesc";
  public final static String FIELD_SHOW_PAGE = "FieldShowPage";
  public final static String FIELD_COORDINATE = "FieldCoordinate";

  public final static String FIELD_USER_NAME = "FieldUserName";
  /**
   * Visibility codes 10–13 are separate from the field type codes 100–106. An int holding one kind
   * cannot match a value of the other kind.
   */
  public final static int FIELD_VISIBLE = 10;
  public final static int FIELD_HIDDEN = 11;
  public final static int FIELD_VISIBLE_NOPRINTABLE = 12;
  public final static int FIELD_HIDDEN_PRINTABLE = 13;

  public static final String NUMBER_OF_DUPLICATE = "NumberOfDuplicate";
  /**
   * DUP_EXTENSION is a marker string that is separate from NUMBER_OF_DUPLICATE, which is the key
   * for a count.
   */
  public static final String DUP_EXTENSION = "_xdo_dup_";
  public static final String ACTION_COLLECTOR = "ActionCollector";

  public static final String ELEMENT_FILL = "fill";
  public static final String ELEMENT_DUPLICATE = "duplicate";
  public static final String ELEMENT_REPEAT = "repeat";

  public static final String TABLE_OVERFLOW = "Table-Overflow-FieldNames";
  public static final String FIELD_OVERFLOW   = "Field-Overflow-FieldNames";

  public static final int WIDTH_MARGIN = 5;
  
  public static final String PAGE_NUMBER = "@pagenum@";
  public static final String PAGE_NUMBER_START_INDEX = "pageNumberStartIdx";
  public static final String PAGE_NUMBER_START_POSITION = "pageNumberStartPos";
  public static final String PAGE_NUMBER_MATRIX = "pageNumberMatrix";

  public final static String PAGE_TOTAL = "@pagetotal@";
  public final static String PAGE_KEY = "PageKey";
  public static final String WIDGET_KEYS = "WidgetKeys";
  public static final String AP_KEYS = "ApKeys";

  /**
   * EOL is two characters, carriage return then line feed. Code that counts bytes must allow for
   * both.
   */
  public final static String EOL = "\r\n";

  // repeatable group prefix
  public static final String REPEATABLE_GROUP = "T1_G";

  public static final String PAGE_REPEAT_TOP = "BODY_START";
  public static final String PAGE_REPEAT_BOTTOM = "BODY_END";

  // repeatable field name prefix
  public final static String REPEATABLE_FIELD = "rep_field";

  // For repeatable fields (extracting from a RTF)
  public static final String ATTR_ALIAS = "alias";
  /**
   * The start and end markers mirror each other, "@{" and "}@". A field is found between the first
   * start marker and the next end marker.
   */
  public static final String ATTR_START_SIGN  = "@{";
  public static final String ATTR_END_SIGN  = "}@";

  // For repeatable fields (extracting from a RTF)-enhancement of new syntax
  public static final String ATTR_START_SIGN_NEW  = "<?";
  /**
   * The new-syntax closing "?>" pairs with "<?". That is the same opening as XML_DECL_START_SHORT,
   * so a "<?" match alone does not tell a field apart from an XML declaration.
   */
  public static final String ATTR_END_SIGN_NEW  = "?>";

  public static final String SHOW_PAGE = "show-page";

  public static final String FP_REPLACE_FONT = "fp.replace.font";
  public static final String XDO_FONT_NAME = "xdoFont";

  // background support
  public static final String BG_IMAGE_COORDINATES = "bg.image.coords";
  /**
   * The background keys are dot-separated property names. Each one names a separate setting for
   * the background image or text.
   */
  public static final String BG_IMAGE_VALUE = "bg.Image.Value";
  public static final String BG_TEXT_COLOR = "bg.text.color";
  public static final String BG_TEXT_ANGLE = "bg.text.angle";
  public static final String BG_TEXT_START_POS = "bg.text.start.pos";
  public static final String BG_TEXT_DEFAULT_VALUE = "bg.text.default.value";
  public static final String BG_TEXT_VALUE = "bg.text.value";
  public static final String BG_WAY = "bg.way";
  public static final String BG_WHERE = "bg.where";
  public static final String XDO_IMAGE_NAME = "xdoImage";

  /**
   * The REP_FIELD and ALIAS short-description attributes have the same values as REPEATABLE_FIELD
   * and ATTR_ALIAS. Either pair of names matches the same text.
   */
  public static final String FIELD_SHORTDESC_ATTR_REP_FIELD = "rep_field";
  public static final String FIELD_SHORTDESC_ATTR_ALIAS = "alias";
  public static final String FIELD_SHORTDESC_ATTR_KEEP_ORDER = "keep_order";
  public static final String FIELD_SHORTDESC_ATTR_PAGE_BREAK = "page_break";
  public static final String FIELD_SHORTDESC_ATTR_SUFFIX = "DataSuffix";

  // PDF encryption
  public static final String ENC_PDF_SECURITY = "pdf-security"; //true/false
                                       //security related
  public static final String ENC_PDF_OPEN_PASSWORD = "pdf-open-password";
  /**
   * Each ENC_ key is a hyphenated property name. The value of ENC_PDF_SECURITY switches the whole
   * group on or off, as its comment notes.
   */
  public static final String ENC_PDF_PERMISSIONS_PASSWORD =
       "pdf-permissions-password";

  public static final String ENC_PDF_PERMISSIONS = "pdf-permissions";

  public static final String ENC_PDF_ENCRYPTION_LEVEL =     
       "pdf-encryption-level";

  //permission related
  public static final String ENC_PDF_NO_PRINTING = "pdf-no-printing";
  public static final String ENC_PDF_NO_CHANGING_THE_DOCUMENT =    
      "pdf-no-changing-the-document";
  //PDF 1.4 only + Acrobat 5
  public static final String ENC_PDF_NO_CCEDA    =     
      "pdf-no-cceda";
  //PDF 1.4 only + Acrobat 5
  public static final String ENC_PDF_NO_ACCFF    =     
      "pdf-no-accff";
  
  public static final String ENC_PDF_ENABLE_ACCESSIBILITY =
                                       "pdf-enable-accessibility";
  public static final String ENC_PDF_ENABLE_COPYING =     
      "pdf-enable-copying";
  public static final String ENC_PDF_CHANGES_ALLOWED =  
        "pdf-changes-allowed";
  public static final String ENC_PDF_PRINTING_ALLOWED =     
            "pdf-printing-allowed";

  /**
   * Every ENC_ key starts with ENC_PREFIX, but so do keys like "pdf-fileid" and "pdf-timezone". A
   * startsWith("pdf-") test therefore picks up more than encryption settings.
   */
  public static final String ENC_PREFIX = "pdf-";
  /**
   * ISO-8859-1 is a single-byte charset: each character from 0 to 255 is exactly one byte.
   */
  public static final String DEF_ENCODING="iso-8859-1";

  // temp file dir
  public static final String TEMP_DIR = "system-temp-dir";

  /**
   * The two read-only keys are separate properties. Setting one does not set the other.
   */
  public static final String ALL_FIELD_READONLY =
                                       "all-field-readonly"; //true/false

  public static final String ALL_FIELDS_READONLY_ASIS =
                                       "all-fields-readonly-asis";

  public static final String USER_VARIABLE = "user-variable";
              
  public static final String FILE_ID = "pdf-fileid";

  // for generating QA xml
  public static final String XDO_QA_CURR_DIR = "XDO_QA_CURR_DIR";

  public static final String PDF_NO_FIELDS = "pdf-document-no-field";
  public static final String REMOVE_PDF_FIELDS = "remove-pdf-fields";

  public static final String PDF_STREAM_DIVIDER_MAX_OUTPUT_SIZE = 
      "pdf-stream-divider-max-output-size";

  public static final String XML_DECL_START = "<?xml";
  public static final String XML_DECL_START_SHORT = "<?";

  public static final String PDF_TIMEZONE = "pdf-timezone";

  public static final String PDF_USE_SCALABLE_MODE = "pdf-use-scalable-mode";

  /**
   * Maximum memory size of the temporary output file written by the PDF engine.
   */
  public static final String PDF_TEMPFILE_MAX_SIZE = "pdf-tempfile-max-size";

  // for field hierarchy
  public static final int VALUE_TYPE_UNDEFINED      = -1; 
  /**
   * The defined value types run from 0 to 7 with no gaps, eight in all, so they can index an array
   * of length 8. UNDEFINED is -1 and falls outside that range.
   */
  public static final int VALUE_TYPE_STRING         = 0;   
  public static final int VALUE_TYPE_NUMBER         = 1; 
  public static final int VALUE_TYPE_REFERENCE      = 2; 
  public static final int VALUE_TYPE_ARRAY          = 3; 
  public static final int VALUE_TYPE_DICTIONARY     = 4; 
  public static final int VALUE_TYPE_NAME           = 5;
  public static final int VALUE_TYPE_HEXASTRING     = 6; 
  public static final int VALUE_TYPE_BOOLEAN       = 7; 
  
  // for output sizing
  public static final String DOCUMENT_REPEAT_PREFIX = "document-repeat";
  /**
   * All six keys start with DOCUMENT_REPEAT_PREFIX ("document-repeat"). For example,
   * "document-repeat-split-count" is the prefix plus "-split-count", so a prefix scan over
   * configuration names finds the whole group.
   */
  public static final String DOCUMENT_REPEAT_ELEMENTNAME = "document-repeat-elementname";
  public static final String DOCUMENT_REPEAT_FULLPATH_ELEMENTNAME = "document-repeat-fullpath-elementname";
  public static final String DOCUMENT_REPEAT_PATH_SEPARATOR = "document-repeat-path-separator";
  public static final String DOCUMENT_REPEAT_FLUSH_NUMBER = "document-repeat-flush-number";
  public static final String DOCUMENT_REPEAT_CONTENTS_COMPRESS = "document-repeat-contents-compress";
  public static final String DOCUMENT_REPEAT_SPLIT_COUNT = "document-repeat-split-count";
  
  /**
   * These names are upper-case and hyphenated, unlike the lower-case configuration keys above.
   * Matching on them is case-sensitive when done with String.equals.
   */
  public static final String PDF_FORM_REPEAT_ELEMENT      = "REPEAT-ELEMENT"; 
  public static final String PDF_FORM_CATALOG_INDEX_INFO  = "CATALOG-INDEX-INFO"; 
  public static final String PDF_FORM_SPLIT_COUNT         = "SPLIT-COUNT"; 
  
  // for signing
  public static final String QA_SIGNING_DATE = "qa_signing_date";
  /**
   * Both signing keys are plain property names whose values are read as dates.
   */
  public static final String QA_MOD_DATE = "qa_mod_date";
  
  /**
   * TOCUtil.merge passes this same literal, "pdf_merge_dests", to PDFDocMerger.setConfig with the
   * value "true".
   */
  public static final String PDF_MERGE_DESTS = "pdf_merge_dests";

  /**
   * Signature positions start at 1000 and run from left to right (1000 left, 1001 center, 1002
   * right). This keeps them apart from the alignment codes 0–2 and the field types 100–106.
   */
  public static final int PDF_SIGNFIELD_UPPER_LEFT = 1000;
  public static final int PDF_SIGNFIELD_UPPER_CENTER = 1001;
  public static final int PDF_SIGNFIELD_UPPER_RIGHT = 1002;
  
  /**
   * The member addCoverTOC keeps its lower-case name. Its value is the key "inclTOCinPageNum".
   */
  public static final String addCoverTOC = "inclTOCinPageNum";
  public static final String COLLAPSE_OUTLINES = "collapseOutlines";
  public static final String SELECT_ACTION = "selectAction";
  /**
   * These two strings are values for the SELECT_ACTION key, not keys themselves.
   */
  public static final String SELECT_ACTION_RUN_JAVASCRIPT = "run-javascript";
  public static final String SELECT_ACTION_GOTO_PAGE = "goto-page";

  public static final String COLLECTION_VIEW = "collection-view";
  /**
   * The collection view settings use single-letter values. The COLLECTION_VIEW key holds one of D,
   * T, C or H.
   */
  public static final String COLLECTION_VIEW_DETAIL = "D";
  public static final String COLLECTION_VIEW_TILE   = "T";
  public static final String COLLECTION_VIEW_CUSTOM = "C";
  public static final String COLLECTION_VIEW_HIDDEN = "H";

  /**
   * All navigator keys share the "navigator-" prefix, followed by the attribute name.
   */
  public static final String NAVIGATOR_API_VERSION  = "navigator-api-version";
  public static final String NAVIGATOR_CATEGORY     = "navigator-category";
  public static final String NAVIGATOR_DESC         = "navigator-desc";
  public static final String NAVIGATOR_FILE         = "navigator-file";
  public static final String NAVIGATOR_ICON         = "navigator-icon";
  public static final String NAVIGATOR_ID           = "navigator-id";
  public static final String NAVIGATOR_LOADTYPE     = "navigator-loadtype";
  public static final String NAVIGATOR_LOCALE       = "navigator-locale";
  public static final String NAVIGATOR_NAME         = "navigator-name";
  public static final String NAVIGATOR_VERSION      = "navigator-version";
  
  /**
   * Like the other hyphenated keys, this is looked up by exact string. A change in spelling or
   * case means the key no longer matches.
   */
  public static final String REMOVE_EXISTING_OUTLINES = "remove-existing-outlines";
}
