package oracle.xdo.template.pdf.xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.XDOTable;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *								 				Class FPXMLParser
 *
 *  This class will parse the XML passed as a parameter in the parseXML method of this class.
 *  Whatever the XML data is parsed using this class is stored as (name,value) pairs
 *  in the repeatable, non-repeatable, moveable or simple merging data of this class.
 *  The source xml can be XFDF or any other XML format.
 */

public class FPXMLParser extends HandlerBase {
    public static final String RCS_ID =
   "$Header$";

	// the SAXParser object which parses the XML
  private SAXParser parser = null;

	// Stores the name of the XMLKind
	private String xmlKind = null;
	// Stores the current field name
	private String fieldName = null;

  private String mDebugTimestamp = null;

  private XDOTable mXMLDataTable       	= null;
  private XDOTable nonRepeatTable       	= null;
  private XDOTable aliasTable       	= null;
  private XDOTable moveableFieldTable = null;

  private XDOTable moveableInfo = null;

  private Vector aliasNames = null;
  private Vector repeatableFieldNames = null;
  private Vector mTempFieldNames      = null;
  private Hashtable allFieldInfo  = null;
  private Hashtable allFieldData  = null;
  private StringBuffer mValueBuffer   = null;
  private Vector mValueList = null;


	//constructor 1. which doesn't need repeatable field table, all field table
	/** Default constructor */
	public FPXMLParser() {
	  super();

      // Initialize the variables
      mXMLDataTable = new XDOTable();
      // Initial capacity 100 with load factor 1.0, so the table grows only after 100 entries.
      allFieldData  = new Hashtable(100, 1.0f);

      // Instantiate a SAXParser parser object
      parser = new SAXParser();

      // Set ourselves as the DocumentHandler 
      parser.setDocumentHandler(this);

      // External entities and external DTD subsets are resolved to empty content
      parser.setEntityResolver(this);
          
      // Print out some version information   
      Logger.log(
          "Oracle XML Parser version ::: " + parser.getReleaseVersion(),
          1);
    
      // Failures to set the dummy DTD are ignored, and parsing continues without it.
      setDoctype();

      parser.setValidationMode(false);
      parser.setSchemaValidationMode(false);
    
   	}

  public FPXMLParser(Hashtable allFieldInfo,
                     Vector repeatableFieldNames,
                     XDOTable aliasTable) {
    this(allFieldInfo, repeatableFieldNames, aliasTable, null);
  }
	//Constructor 3.
  public FPXMLParser(Hashtable allFieldInfo,
                     Vector repeatableFieldNames,
                     XDOTable aliasTable,
                     XDOTable moveableFieldInfo) {
    this();
    this.repeatableFieldNames = repeatableFieldNames;
    this.allFieldInfo = allFieldInfo;
    this.aliasTable = aliasTable;
    // Alias values share indexes with alias keys, which endElement relies on to map an alias back
    // to its key.
    if(aliasTable != null)
      aliasNames = aliasTable.getValues();

    this.moveableInfo = moveableFieldInfo;

    // Only these constructors create these tables, so with the default constructor their getters
    // return null.
    this.nonRepeatTable = new XDOTable();
    this.moveableFieldTable = new XDOTable();
	}

  private void setDoctype() {
    try{
        parser.setDoctype(FPUtil.getDummyDTD());
    } catch(Exception e) {}
  }

    /**
     *
     *  This member function uses SAXParser to parse the XML file passed to it as a parameter.
     *  The node names and node values found are stored as (name,value) pairs
     *  using the SAX handler methods of this class.
     *
     */

	public void parseXML(String xmlPath) throws FatalException, Exception {

		try {
			FileInputStream xmlInputStream = new FileInputStream(xmlPath);
			try {
				parseXML(xmlInputStream);
			} finally {
				xmlInputStream.close();
			}

		} catch(IOException ioe) {
			throw ioe;
		} catch (Exception e){
			throw e;
		}
	}

   /**
    * Parse the XML using InputStream
    */
   public void parseXML(InputStream xmlStream) throws Exception {
    try {
        // With a timestamp set, the stream is wrapped by Logger.logFile using the name timestamp +
        // "_pdfform.data.xml". Only this branch closes the stream here.
        if( mDebugTimestamp != null ) {
            xmlStream = Logger.logFile(xmlStream, mDebugTimestamp + "_pdfform.data.xml");
            parser.parse( xmlStream );
            xmlStream.close();       
        } else {
            parser.parse( xmlStream );
        }
    } catch( Exception e ){
			throw e;
    }
  }


   /**
    * Parse the XML using Reader
    */
   public void parseXML(Reader xmlReader) throws Exception {
    try {
        if( mDebugTimestamp != null ) {
            xmlReader = Logger.logFile(xmlReader, mDebugTimestamp + "_pdfform.data.xml");
            parser.parse( xmlReader );
            xmlReader.close();
        } else {
            parser.parse( xmlReader );
        }
    } catch( Exception e ){
			throw e;
    }
  }

  /**
   * Parse the XML contents given as a byte array
   */
	public void parseXMLContents(byte[] contents)
    throws FatalException, Exception {
    try {

      // Bytes before the first "<?" are skipped. For example, 3 leading bytes give a start index
      // of 3 and parse length minus 3 bytes. If "<?" is absent, the IOException becomes a
      // FatalException.
      int xmlStIdx = FPUtil.indexOf("<?", contents, 0);
      if(xmlStIdx == -1) {
        throw new IOException();
      }

      ByteArrayInputStream bis = null;
      if(xmlStIdx != 0) {
        bis = new ByteArrayInputStream(contents, xmlStIdx,
                                       contents.length - xmlStIdx);
      } else {
        bis = new ByteArrayInputStream(contents);
      }
			parseXML(bis);
			bis.close();
    } catch(IOException e) {
			// Any IOException, including one from parsing, is reported as this FatalException.
			throw new FatalException("Either XML path is incorrect or the XML is " +
							    "invalid. Please correct the problem and try again.");
		} catch (Exception e){
			throw e;
		}

	}



  public void parseXMLContents(String xmlContents)
     throws FatalException, Exception {
    try {


      // Unlike the byte version, this one requires "<?xml" and drops everything before it.
      int xmlStIdx = xmlContents.indexOf("<?xml");

      if(xmlStIdx == -1) {
        throw new FatalException("The XML is " +
						"invalid. Please correct the XML and try again.");
      }
      xmlContents = xmlContents.substring(xmlStIdx, xmlContents.length());

      StringReader sReader = new StringReader(xmlContents);
      parseXML(sReader);
			sReader.close();
    } catch (FatalException fe) {
      throw fe;
    } catch (Exception e){
			throw e;
		}
	}




  /**
   * Takes effect only for parses started after this call.
   */
  public void setDebugTimestamp(String timestamp) {
    mDebugTimestamp = timestamp;
  }

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException {
    // Every external entity or DTD subset resolves to empty content.
    return new InputSource(new StringReader(""));
  }

    public void startDocument(){
	  }

    public void endDocument() throws SAXException {

	  }

	public void startElement(String name, AttributeList attributes) throws SAXException
	{
    // Each start tag drops earlier text, so only text after the innermost open tag is kept as the
    // value.
    mValueBuffer = null;

    // The first start tag seen is the root, and its name fixes the format for the rest of the
    // document. It is never reset, so a second parse through the same instance keeps the first
    // document's kind.
    if( xmlKind == null ) {
      xmlKind = name;
      // The dotted-name stack exists only for XFDF parsed without repeatable field names. Only
      // that case keys results by the full nested path.
      if( "xfdf".equals(xmlKind) && repeatableFieldNames == null ) {
        mTempFieldNames = new Vector( 5 );
      }
    }

		if(xmlKind.equals("xfdf")) {
			if("field".equalsIgnoreCase(name)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					if("name".equals(attributes.getName(i))) {
						fieldName = attributes.getValue(i);
            if(repeatableFieldNames == null) {
              mTempFieldNames.addElement(fieldName);
            }
						break;
					}
				}
			}
		} else {
			fieldName = name;
		}
	}

    public void endElement(String name) throws SAXException {

    	// Is this the end of a field?
      boolean isXFDF = xmlKind.equals("xfdf");

      // XFDF closes a field only at the end of "field". Other XML closes at any end tag while a
      // name is pending. The name is cleared afterwards, so only leaf elements produce entries and
      // parent end tags are ignored.
      if( (isXFDF && (fieldName != null) && name.equals("field")) ||
         (!isXFDF && (fieldName != null)) ) {

        // If the fieldName starts from the alias name,
        // correct the fieldName as an original.
        if(aliasNames != null) {
          // An alias value is mapped back to its key through the shared index. An original name
          // that has an alias is skipped. The stack is still popped before returning so pushes and
          // pops stay balanced.
          if(aliasNames.indexOf(fieldName) != -1) { //str is is a alias Name.
            int sameNameIdx = aliasNames.indexOf(fieldName);
            fieldName = (String)aliasTable.getKey(sameNameIdx);
          } else if(aliasTable.containsKey(fieldName)) {
            mValueList = null;
            mValueBuffer = null;
            removeLastChildFieldName(name);
            return;
          }
        }

        Object fieldValue = null;
        if( mValueList != null && mValueList.size() != 0 ) {
          // For list box
          if( mValueList.size() == 1 ) {
            //single object
            fieldValue = mValueList.firstElement();
            fieldValue = FormUtil.adjustCR(fieldValue.toString());
          } else {
            //more
            for( int i = 0; i < mValueList.size(); i ++ ) {
              Object value = mValueList.elementAt( i );
              value = FormUtil.adjustCR(value.toString());
              mValueList.setElementAt( value, i );
              fieldValue = mValueList;
            }
          }
        } else if( mValueBuffer == null ) {
          fieldValue = "";
        } else {
          fieldValue = FormUtil.adjustCR(mValueBuffer.toString());
        }
        mValueList = null;
        mValueBuffer = null;

        // Alias matching above uses the prefixed name, while table routing below uses the stripped
        // name.
        fieldName = FPUtil.removeNamespacePrefix(fieldName);
        
        // Routing order is repeatable first, then moveable, then known fields; everything else
        // falls through to allFieldData.
        if((repeatableFieldNames != null) &&
           (repeatableFieldNames.indexOf(fieldName) != -1)) {

          mXMLDataTable.addFieldInfo(fieldName, fieldValue);

        } else if((moveableInfo != null) &&
                  (moveableInfo.getKeys().indexOf(fieldName) != -1)) {

          moveableFieldTable.addFieldInfo(fieldName, fieldValue);

        } else if((allFieldInfo != null) &&
                  (allFieldInfo.get(fieldName) != null)){

          int existFieldIdx = nonRepeatTable.getKeys().indexOf(fieldName);

          // The first value for a known non-repeatable field is appended. A later value replaces
          // it at the same index, so the last one wins and the key order is kept.
          if(existFieldIdx == -1) {
            nonRepeatTable.addFieldInfo(fieldName, fieldValue);
          } else {
            nonRepeatTable.set(existFieldIdx, fieldName, fieldValue);
          }
        } else {
          
          //All Field Data should be totally same with allFieldData Hashtable,
          //so XFDF will enter this code as there is no need to merge a table.
          Hashtable eachTable = new Hashtable(1,1.0f);//Capacity 1
          eachTable.put("FieldValue",fieldValue);

          // Nested XFDF fields are keyed by their full path, e.g. "a.b.c" for field c inside b
          // inside a.
          if(isXFDF && repeatableFieldNames == null){
            allFieldData.put(getFieldName(), eachTable);
          }else{
            allFieldData.put(fieldName, eachTable);
          }

          eachTable = null;
        }

        fieldName = null;
    	} else if(isXFDF && name.equals("value")) {

        if(mValueList == null) {
          mValueList = new Vector( 1 );
        }
        if( mValueBuffer == null ) {
          mValueList.addElement("");
        } else {
          mValueList.addElement(mValueBuffer.toString());
        }
        mValueBuffer = null;
      }
      // Runs for every end tag but pops only on "field", matching the push in startElement.
      removeLastChildFieldName(name);

	  }


    private void removeLastChildFieldName(String elementName) {
      if("field".equals(elementName) && mTempFieldNames != null) {
        mTempFieldNames.removeElementAt(mTempFieldNames.size() - 1);
      }

    }

    /**
     *
     *  Collects the character data between the start and end tags of the XML.
     *
     */
    public void characters(char str[], int start, int length) throws SAXException  {

      // The parser may deliver one text node in several chunks, so they are accumulated.
      if(mValueBuffer == null) {
        mValueBuffer = new StringBuffer();
      }
      String value = new String(str, start, length);
      if( value != null ){
            mValueBuffer.append( value );
      }
	}


    // Joins the names of the nested XFDF fields with '.'
    private String getFieldName() {
      StringBuffer fieldNameBuf = new StringBuffer();
      int fieldNumbers = mTempFieldNames.size();
      for (int i = 0; i < fieldNumbers; i++) {
        if (i != 0) {
          fieldNameBuf.append('.');
        }
        fieldNameBuf.append(mTempFieldNames.elementAt(i));
      }
  		return fieldNameBuf.toString();
    }

  public XDOTable getRepeatableData() {
    return mXMLDataTable;
  }

  public XDOTable getNonRepeatableData() {
    return nonRepeatTable;
  }

  public XDOTable getMoveableFieldData() {
    return moveableFieldTable;
  }

  /**
   * Returns the same table as getWholePairTable.
   */
  public Hashtable getSimpleMergingData() {
    return allFieldData;
  }

  public Hashtable getWholePairTable() {
    return allFieldData;
  }

  //Unit test
  public static void main(String[] args) throws Exception {
    Logger.setLevel(1);
    FPXMLParser xParser = new FPXMLParser();
    xParser.parseXML(args[0]);

    XDOTable xfdfTable = xParser.getRepeatableData();

    Vector fieldNames = xfdfTable.getKeys();
    for(int i = 0; i < fieldNames.size(); i++) {
      String fieldName = (String)fieldNames.elementAt(i);
      String fieldValue = xfdfTable.getValue(i);
      Logger.log("FieldName ---> " + fieldName + " , FieldValue ---> " + fieldValue, 1);
    }
    // Without repeatable field names every field goes to the simple merging data.
    Logger.log("Fields ---> " + xParser.getSimpleMergingData(), 1);

  }
}
