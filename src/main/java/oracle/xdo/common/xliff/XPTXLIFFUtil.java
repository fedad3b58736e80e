/*
 * Turns the translatable text in a report template's layout.xml into translation units and writes
 * translated text back into that layout, either on a parsed document or inside the zipped template
 * stream. Extraction walks the layout element by element and builds a unit key from each element's
 * id plus a fixed suffix. It flattens inline markup into numbered "[&n]" placeholders. Application
 * walks the same elements with the same keys, looks each key up in the parsed XLIFF, and rebuilds
 * the markup from the placeholders. The counter and placeholder map are instance fields shared by
 * the recursive helpers, so one instance handles one text at a time.
 */
package oracle.xdo.common.xliff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheInputStream;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.common.io.ZipFile;
import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The XPTXLIFFUtil class provides utility that helps with XLIFF of XPT files 
 * for the translation of several main elements in XPT layout.xml.
 * It provides the following logic:
 * 
 * 1. extract resource messages from XPT and create XLIFF file
 * 
 * 2. apply XLIFF translation into XPT layout.xml
 */
public class XPTXLIFFUtil extends XLIFFUtil {
  /**
   * Inline markup is written into source and target text as the start marker, a decimal number and
   * the end marker, for example "[&0]"; createNewElement splits target text on these same markers.
   */
  private static final String PLACE_HOLDER_START = "[&";
  private static final String PLACE_HOLDER_END = "]";

  private static final String TEXT_BOX_TAG = "TextBox";
  private static final String CONTENT_TAG = "Content";
  private static final String SPAN_TAG = "span";
  private static final String DIV_TAG = "div";
  private static final String BR_TAG = "br";
  private static final String A_TAG = "a";
  private static final String OBJECT_TAG = "object";
  private static final String DATA_FIELD_TAG = "DataField";
  private static final String DATA_TABLE_HEADER_TAG = "DataTableHeader";
  private static final String DATA_TABLE_COLUMN_TAG = "DataTableColumn";
  private static final String TOTAL_ROW_TAG = "totalRow";
  private static final String CELL_TAG = "cell";
  private static final String PROPERTY_TAG = "Property";
  private static final String CHART_TAG = "Chart";
  private static final String GAUGE_TAG = "Gauge";
  private static final String DATA_VALUES_TAG = "DataValues";
  private static final String CROSSTAB_TAG = "Crosstab";
  private static final String MEASURE_HEADER_TAG = "MeasureHeader";
  private static final String MEASURE_ITEM_TAG = "MeasureItem";
  private static final String FORMULA_TAG = "formula";
  private static final String LITERAL_TAG = "literal";

  private static final String ID_ATTR = "id";
  private static final String KEY_ATTR = "key";
  private static final String VALUE_ATTR = "value";

  private static final String LABEL_VALUE = "label";
  private static final String CHART_TITLE_TEXT_VALUE = "chartTitleText";
  private static final String CHART_LEGEND_LABEL_VALUE = "chartLegendLabel";
  private static final String TOTAL_COLUMN_LABEL_TEXT_VALUE = "total-column-label-text";
  private static final String TOTAL_ROW_LABEL_TEXT_VALUE = "total-row-label-text";
  private static final String TOTAL_MEASURE_LABEL_TEXT_VALUE = "total-measure-label-text";
  private static final String SUBTOTAL_MEASURE_LABEL_TEXT_VALUE = "subtotal-measure-label-text";
  private static final String MEASURE_LABEL_TEXT_VALUE = "measure-label-text";
  private static final String CHART_TITLE_TEXT_SUFFIX = "_ctt";
  private static final String TOTAL_COLUMN_LABEL_TEXT_SUFFIX = "_tclt";
  private static final String TOTAL_ROW_LABEL_TEXT_SUFFIX = "_trlt";
  private static final String TOTAL_MEASURE_LABEL_TEXT_SUFFIX = "_tmlt";
  private static final String SUBTOTAL_MEASURE_LABEL_TEXT_SUFFIX = "_smlt";
  private static final String MEASURE_LABEL_TEXT_SUFFIX = "_mlt";
  
  private static final String LAYOUT_FILENAME = "layout.xml";

  /**
   * Next placeholder number, advanced in document pre-order by both getTextContent and
   * createPlaceHolderMap; each is preceded by a reset to 0, so numbering restarts for every text
   * box or literal.
   */
  private int mPlaceHolderNum = 0;
  /**
   * Maps a placeholder number, as a string, to the detached element it stands for; filled by
   * createPlaceHolderMap and read by createNewElement while one element's content is rebuilt.
   */
  private HashMap<String, XMLElement> mPlaceHolderMap = null;

  /**
   * Constructs a new XPTXLIFFUtil and initializes Logger.
   */
  public XPTXLIFFUtil() {
    Logger.init();
  }

  /**
   * Parses a stream into a DOM document and closes the stream only when parsing succeeds; parse
   * and I/O failures are logged and rethrown to the caller.
   */
  private XMLDocument getXMLDocument(InputStream is)
    throws Exception {
    DOMParser parser = new DOMParser();
    // Any external entity or DTD the document refers to resolves to empty content, so parsing
    // never loads the referenced resource.
    parser.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });

    try {
      parser.parse(is);
      is.close();
    } catch (XMLParseException e) {
      Logger.log(this, "Cannot parse the content of the input stream", 1);
      throw e;
    } catch (SAXException e) {
      Logger.log(this, "Cannot parse the content of the input stream", 1);
      throw e;
    } catch (IOException e) {
      Logger.log(this, "Cannot access to the input stream", 5);
      throw e;
    }
    return parser.getDocument();
  }
  
  /**
   * Copies the whole XPT stream into a Cache in 2048-byte chunks, so the zip can be opened from
   * the cache and later rewritten in place; both streams are closed after the copy, and an I/O
   * error is logged and rethrown.
   */
  private Cache getCache(InputStream xptZipInputStream) throws IOException {
    Cache xptZipCache = new Cache();
    OutputStream os = new CacheOutputStream(xptZipCache);    
    int bytes = 0;
    byte[] buffer = new byte[2048];

    try {
      while ((bytes = xptZipInputStream.read(buffer, 0, buffer.length)) != -1) {
        os.write(buffer, 0, bytes);
      }
      xptZipInputStream.close();
      os.close();
    } catch (IOException e) {
      Logger.log(this, "Cannot access to the XPT input stream", 5);
      throw e; 
    }
    
    return xptZipCache;
  }
  
  /**
   * Extracts translatable resources from the given XPT InputStream.
   * <p> Currently, the following tags are extracted: 
   * TextBox, DataField, DataTableHeader, DataTableColumn,
   * totalRow, Crosstab, MeasureHeader, MeasureItem, Chart, Gauge
   * <br> The following tag is NOT extracted: Barcode
   * @param xptZipInputStream - the inputStream of XPT
   * @return  the XLIFF document with the extracted translatable resources
   * @see XLIFFUtil#extractXLIFF(XMLDocument)
   */
  public XMLDocument extractXLIFFFromInputStream(InputStream xptZipInputStream) throws IOException {
    if (xptZipInputStream == null) {
      Logger.log(this, "Input stream for the XPT must not be null.", 5);
      throw new NullPointerException("Input stream for the XPT must not be null.");
    }

    Logger.log(this, "Extracting the messages from the layout.", 1);
    // The units come back as null when layout.xml cannot be read or parsed, and that null is what
    // reaches generateXLIFF.
    ArrayList<TransUnit> units = extractTransUnitFromInputStream(xptZipInputStream);
    Logger.log(this, "Extraction is done.", 1);

    Logger.log(this, "Generating XLIFF.", 1);
    XMLDocument xliff = generateXLIFF(units);
    Logger.log(this, "Generation is done.", 1);

    return xliff;
  }

  /**
   * Buffers the zip, opens its layout.xml entry, parses it and extracts the units. I/O errors are
   * logged and rethrown; any other failure, such as a parse error, is logged and the method
   * returns null instead of throwing.
   */
  public ArrayList<TransUnit> extractTransUnitFromInputStream(InputStream xptZipInputStream) throws IOException {
    if (xptZipInputStream == null) {
      Logger.log(this, "Input stream for the XPT must not be null.", 5);
      throw new NullPointerException("Input stream for the XPT must not be null.");
    }
    
    try {
      
      Cache xptZipCache = getCache(xptZipInputStream);
      
      ZipFile xptZipFile = new ZipFile(xptZipCache);
      ZipEntry layoutZipEntry = xptZipFile.getEntry(LAYOUT_FILENAME);
      InputStream layoutInputStream = xptZipFile.getInputStream(layoutZipEntry);      
      XMLDocument layout = getXMLDocument(layoutInputStream);      
      return extractTransUnits(layout);
    } catch (IOException ioe) {
      Logger.log(this, "Cannot access to the XPT input stream", 5);
      throw ioe;
    } catch (Exception e) {
      Logger.log(this, "Failed to parse the layout.xml.", 1);
    }

    return null;
  }

  /**
   * Extracts translatable resources from the given XPT layout.
   * <p> Currently, the following tags are extracted: 
   * TextBox, DataField, DataTableHeader, DataTableColumn,
   * totalRow, Crosstab, MeasureHeader, MeasureItem, Chart, Gauge
   * <br> The following tag is NOT extracted: Barcode
   * @param layout - the xpt layout
   * @return  the XLIFF document with the extracted translatable resources
   * @see XLIFFUtil#extractXLIFF(XMLDocument)
   */
  @Override
  public XMLDocument extractXLIFF(XMLDocument layout) {
    if (layout == null) {
      Logger.log(this, "Input layout must not be null.", 5);
      throw new NullPointerException("Input layout must not be null.");
    }

    Logger.log(this, "Extracting the messages from the layout.", 1);
    ArrayList<TransUnit> units = extractTransUnits(layout);
    Logger.log(this, "Extraction is done.", 1);

    Logger.log(this, "Generating XLIFF.", 1);
    XMLDocument xliff = generateXLIFF(units);
    Logger.log(this, "Generation is done.", 1);

    return xliff;
  }

  /**
   * Builds the unit list in a fixed order of element kinds. Each kind uses its own key scheme, and
   * applyXLIFFToLayout must rebuild the same keys. For example, a Chart with id "c1" yields
   * "c1_ctt" for its title, "c1_chartLegendLabel2" for a legend label and
   * "c1_DataValues_literal_0" for its first data value literal.
   */
  private ArrayList<TransUnit> extractTransUnits(XMLDocument layout) {
    ArrayList<TransUnit> units = new ArrayList<TransUnit>(10);
    XMLElement root = (XMLElement)layout.getDocumentElement();

    // Getting translations from TextBox content text
    NodeList textBoxList = root.getElementsByTagName(TEXT_BOX_TAG);
    // getElementsByTagName searches all descendants in document order, so nested TextBoxes are
    // each handled on their own.
    for (int i = 0; i < textBoxList.getLength(); ++i) {
      XMLElement textBoxElement = (XMLElement)textBoxList.item(i);

      // Get id attribute
      String id = textBoxElement.getAttribute(ID_ATTR);

      // Get content element
      XMLElement contentElement =
        (XMLElement)textBoxElement.getChildrenByTagName(CONTENT_TAG).item(0);
      if (contentElement != null) {
        // The counter is reset before each text box so its placeholders start at [&0];
        // createPlaceHolderMap numbers from 0 in the same order when the translation is applied.
        mPlaceHolderNum = 0;
        String contentText = getTextContent(contentElement);
        // The unit key is the bare TextBox id with no suffix.
        addTransUnit(id, contentText, units);
      }
    }

    // Getting translations from DataField formula literals
    NodeList dataFieldList = root.getElementsByTagName(DATA_FIELD_TAG);
    // This also finds DataField elements nested inside TextBox content, where getTextContent
    // turned them into placeholders; their formula literals are extracted here as separate units.
    for (int i = 0; i < dataFieldList.getLength(); ++i) {
      XMLElement dataFieldElement = (XMLElement)dataFieldList.item(i);
      String id = dataFieldElement.getAttribute(ID_ATTR);
      // Extract translatable contents from formula
      extractFromFormula(dataFieldElement, id, units);
    }

    // Getting translations from DataTableHeaders
    NodeList dataTableHeaderList = root.getElementsByTagName(DATA_TABLE_HEADER_TAG);
    for (int i = 0; i < dataTableHeaderList.getLength(); ++i) {
      XMLElement dataTableHeaderElement = (XMLElement)dataTableHeaderList.item(i);
      String id = dataTableHeaderElement.getAttribute(ID_ATTR);
      // The label comes from a direct Property child whose key is "label"; it is null when there
      // is no such child.
      String headerText = getValueFromProperties(dataTableHeaderElement,LABEL_VALUE);
      addTransUnit(id, headerText, units);
    }
      
    // Getting translations from DataTableColumn formula literals
    NodeList dataTableColumnList = root.getElementsByTagName(DATA_TABLE_COLUMN_TAG);
    for (int i = 0; i < dataTableColumnList.getLength(); ++i) {
      XMLElement dataTableColumnElement = (XMLElement)dataTableColumnList.item(i);
      String id = dataTableColumnElement.getAttribute(ID_ATTR);
      extractFromFormula(dataTableColumnElement, id, units);
    }
    
    // Getting translations from totalRow
    NodeList totalRowNodeList = root.getElementsByTagName(TOTAL_ROW_TAG);
    for (int i = 0; i < totalRowNodeList.getLength(); ++i) {
      XMLElement totalRowElement = (XMLElement)totalRowNodeList.item(i);
      NodeList cellList = totalRowElement.getChildrenByTagName(CELL_TAG);
      for (int j = 0; j < cellList.getLength(); ++j) {
        XMLElement cellElement = (XMLElement)cellList.item(j);
        String id = cellElement.getAttribute(ID_ATTR);
        
        String totalText = getValueFromProperties(cellElement,LABEL_VALUE);
        // A cell's label uses the key id + "_label", while its formula literals use id +
        // "_literal_" + index; the two schemes never produce the same key.
        addTransUnit(id + "_" + LABEL_VALUE, totalText, units);
        extractFromFormula(cellElement, id, units);
      }
    }
    
    // Getting translations from Crosstab
    NodeList crosstabNodeList = root.getElementsByTagName(CROSSTAB_TAG);
    for (int i = 0; i < crosstabNodeList.getLength(); ++i) {
      XMLElement crosstabElement = (XMLElement)crosstabNodeList.item(i);
      String id = crosstabElement.getAttribute(ID_ATTR);
      
      // A Crosstab gives two units, id + "_tclt" and id + "_trlt", one for each total label
      // property.
      String totalColumnLableText = getValueFromProperties(crosstabElement,TOTAL_COLUMN_LABEL_TEXT_VALUE);
      addTransUnit(id + TOTAL_COLUMN_LABEL_TEXT_SUFFIX, totalColumnLableText, units);
      String totalRowLabelText = getValueFromProperties(crosstabElement,TOTAL_ROW_LABEL_TEXT_VALUE);
      addTransUnit(id + TOTAL_ROW_LABEL_TEXT_SUFFIX, totalRowLabelText, units);
    }
    
    // Getting translations from MeasureHeader
    NodeList measureHeaderNodeList = root.getElementsByTagName(MEASURE_HEADER_TAG);
    for (int i = 0; i < measureHeaderNodeList.getLength(); ++i) {
      XMLElement measureHeaderElement = (XMLElement)measureHeaderNodeList.item(i);
      String id = measureHeaderElement.getAttribute(ID_ATTR);
      
      // A MeasureHeader gives id + "_tmlt" for the total label and id + "_smlt" for the subtotal
      // label.
      String totalMeasureLableText = getValueFromProperties(measureHeaderElement,TOTAL_MEASURE_LABEL_TEXT_VALUE);
      addTransUnit(id + TOTAL_MEASURE_LABEL_TEXT_SUFFIX, totalMeasureLableText, units);
      String subtotalMeasureLableText = getValueFromProperties(measureHeaderElement,SUBTOTAL_MEASURE_LABEL_TEXT_VALUE);
      addTransUnit(id + SUBTOTAL_MEASURE_LABEL_TEXT_SUFFIX, subtotalMeasureLableText, units);
    }
    
    // Getting translations from MeasureItem
    NodeList measureItemNodeList = root.getElementsByTagName(MEASURE_ITEM_TAG);
    for (int i = 0; i < measureItemNodeList.getLength(); ++i) {
      XMLElement measureItemElement = (XMLElement)measureItemNodeList.item(i);
      String id = measureItemElement.getAttribute(ID_ATTR);
      
      // A MeasureItem gives one label unit, id + "_mlt", and also offers its formula literals
      // under the plain id.
      String measureLableText = getValueFromProperties(measureItemElement,MEASURE_LABEL_TEXT_VALUE);
      addTransUnit(id + MEASURE_LABEL_TEXT_SUFFIX, measureLableText, units);
      extractFromFormula(measureItemElement, id, units);
    }
    
    // Getting translations from Charts
    NodeList chartNodeList = root.getElementsByTagName(CHART_TAG);
    for (int i = 0; i < chartNodeList.getLength(); ++i) {
      XMLElement chartElement = (XMLElement)chartNodeList.item(i);
      String id = chartElement.getAttribute(ID_ATTR);
      
      // Get title and legend labels
      String chartTitleText = getValueFromProperties(chartElement,CHART_TITLE_TEXT_VALUE);
      addTransUnit(id + CHART_TITLE_TEXT_SUFFIX, chartTitleText, units);
      extractFromChartLegend(chartElement, units);
      
      // Get data values
      NodeList dataValuesNodeList = chartElement.getElementsByTagName(DATA_VALUES_TAG);
      // Only a chart with exactly one DataValues descendant has its literals extracted; with zero
      // or several, this step is skipped.
      if (dataValuesNodeList.getLength() == 1) {
        XMLElement dataValuesElement = (XMLElement)dataValuesNodeList.item(0);
        extractFromFormula(dataValuesElement, id + "_" + DATA_VALUES_TAG, units);
      }
    }

    // Getting translations from Gauges
    NodeList gaugeNodeList = root.getElementsByTagName(GAUGE_TAG);
    // Gauges give only data value literals. The keys have the same shape as a chart's, id +
    // "_DataValues_literal_" + index.
    for (int i = 0; i < gaugeNodeList.getLength(); ++i) {
      XMLElement gaugeElement = (XMLElement)gaugeNodeList.item(i);
      String id = gaugeElement.getAttribute(ID_ATTR);
      
      // Get data values
      NodeList dataValuesNodeList = gaugeElement.getElementsByTagName(DATA_VALUES_TAG);
      if (dataValuesNodeList.getLength() == 1) {
        XMLElement dataValuesElement = (XMLElement)dataValuesNodeList.item(0);
        extractFromFormula(dataValuesElement, id + "_" + DATA_VALUES_TAG, units);
      }
    }
    
    return units;
  }
  
  /**
   * Emits one unit for each direct Property child whose key is "chartLegendLabel" followed by
   * digits. The chart id and the full property key form the unit key, so "chartLegendLabel3" on
   * chart "c1" becomes "c1_chartLegendLabel3".
   */
  private void extractFromChartLegend(XMLElement element, ArrayList<TransUnit> units) {
    NodeList propList = element.getChildrenByTagName(PROPERTY_TAG);
    String id = element.getAttribute(ID_ATTR);

    // Get property
    for (int i = 0; i < propList.getLength(); ++i) {
      XMLElement propElement = (XMLElement)propList.item(i);
      String chartLegendLabelKey = propElement.getAttribute(KEY_ATTR);
      if (chartLegendLabelKey.startsWith(CHART_LEGEND_LABEL_VALUE)) {
        // The full match requires at least one digit and nothing after the digits, so
        // "chartLegendLabel12" passes, while "chartLegendLabel" and "chartLegendLabelX" are
        // skipped despite passing startsWith.
        Pattern pattern = Pattern.compile(CHART_LEGEND_LABEL_VALUE + "[0-9]+"); 
        Matcher matcher = pattern.matcher(chartLegendLabelKey); 

        if (matcher.matches()) {
          String chartLegendLabelValue = propElement.getAttribute(VALUE_ATTR);
          addTransUnit(id + "_" + chartLegendLabelKey, chartLegendLabelValue, units);
        }
      }
    }
  }

  /**
   * Handles the element only when it has exactly one formula descendant, then emits one unit per
   * literal inside it. The literal's position k is part of the key, so applyToFormula relies on
   * the literals staying in the same order.
   */
  private void extractFromFormula(XMLElement element, String id, ArrayList<TransUnit> units) {
    NodeList formulaList = element.getElementsByTagName(FORMULA_TAG);
    if (formulaList.getLength() == 1) {
      XMLElement formulaElement = (XMLElement)formulaList.item(0);
      NodeList literalList = formulaElement.getElementsByTagName(LITERAL_TAG);
      for (int k = 0; k < literalList.getLength(); ++k) {
        XMLElement literalElement = (XMLElement)literalList.item(k);
        // Each literal gets its own placeholder numbering starting from 0.
        mPlaceHolderNum = 0;
        String literalText = getTextContent(literalElement);
        // For example, the third literal of DataField "d7" is keyed "d7_literal_2".
        addTransUnit(id + "_" + LITERAL_TAG + "_" + k, literalText, units);
      }
    }
  }

  /**
   * Flattens an element's content to a string. Text is copied as is. A span or div is wrapped in a
   * pair of identical placeholders around its recursively flattened content. An object, br,
   * DataField or a element becomes one placeholder. Any other element is dropped together with its
   * text. For example, "Hi <span>big <br/></span>there" becomes "Hi [&0]big [&1][&0]there".
   */
  private String getTextContent(XMLElement element) {
    StringBuffer buf = new StringBuffer();
    NodeList childNodes = element.getChildNodes();
    for (int j = 0; j < childNodes.getLength(); ++j) {
      // Every non-text child is cast to an element, so the content is expected to hold only text
      // and element nodes.
      if (childNodes.item(j) instanceof XMLText) {
        XMLText tmp = (XMLText)childNodes.item(j);
        buf.append(tmp.getTextContent());
      } else {
        XMLElement tmp = (XMLElement)childNodes.item(j);
        if (tmp.getNodeName().equals(SPAN_TAG) || tmp.getNodeName().equals(DIV_TAG) ) {
          // The number is captured before recursing, so the closing marker repeats the opening
          // number even after nested placeholders have advanced the counter.
          int placeHolderNum = mPlaceHolderNum;
          buf.append(PLACE_HOLDER_START + placeHolderNum + PLACE_HOLDER_END);
          ++mPlaceHolderNum;
          buf.append(getTextContent(tmp));
          buf.append(PLACE_HOLDER_START + placeHolderNum + PLACE_HOLDER_END);
        } else if (tmp.getNodeName().equals(OBJECT_TAG) ||
                   tmp.getNodeName().equals(BR_TAG) ||    
                   tmp.getNodeName().equals(DATA_FIELD_TAG) ||
                   tmp.getNodeName().equals(A_TAG)) {
          // A self-contained element uses one placeholder and adds none of its own text.
          buf.append(PLACE_HOLDER_START + mPlaceHolderNum + PLACE_HOLDER_END);
          ++mPlaceHolderNum;            
        }
      }
    }
    return buf.toString();
  }
  
  /**
   * Returns the value attribute of the first direct Property child whose key attribute equals the
   * given key, or null when no such child exists; deeper descendants are not searched.
   */
  private String getValueFromProperties(XMLElement element, String key) {
    NodeList propList = element.getChildrenByTagName(PROPERTY_TAG);
    
    // Get property
    for (int i = 0; i < propList.getLength(); ++i) {
      XMLElement propElement = (XMLElement)propList.item(i);
      if(propElement.getAttribute(KEY_ATTR).equals(key)) {
        return propElement.getAttribute(VALUE_ATTR);
      }
    }
    return null;   
  }

  /**
   * Applies translations of the given XLIFF document to the XPT zip inputStream.
   * @param xptZipInputStream - the XPT inputStream
   * @param xliffInputStream - the XLIFF inputStream
   * @return the modified xptZipInputStream with the translations of the given XLIFF.
   */
  public InputStream applyXLIFFToInputStream(InputStream xptZipInputStream, InputStream xliffInputStream) throws IOException {
      
    // The XLIFF is parsed before the XPT stream is read. If it cannot be parsed, the untouched XPT
    // stream is returned. A null argument is logged and rejected with a NullPointerException.
    if (xptZipInputStream != null && xliffInputStream != null) {
      
      XMLDocument xliff = null;
      try {
        xliff = getXMLDocument(xliffInputStream);
      }  catch (Exception e) {
          Logger.log(this, "Cannot parse the given xliff", 1);
          return xptZipInputStream;
      }
        
      Cache xptZipCache;
      try {
        // An I/O error while buffering the zip is passed to the caller unchanged, after getCache
        // has logged it.
        xptZipCache = getCache(xptZipInputStream);
      } catch (IOException e) {
        throw e;
      }
        
      try {

        ZipFile xptZipFile = new ZipFile(xptZipCache);
        ZipEntry layoutZipEntry = xptZipFile.getEntry(LAYOUT_FILENAME);
        InputStream layoutInputStream = xptZipFile.getInputStream(layoutZipEntry);      
        XMLDocument layout = getXMLDocument(layoutInputStream);      
        // applyXLIFF changes the parsed layout in place and returns the same document, which is
        // then serialized to bytes.
        XMLDocument layoutWithTranslation = applyXLIFF(layout, xliff);
        ByteArrayOutputStream bos =  new ByteArrayOutputStream();
        layoutWithTranslation.print(bos);
        // The serialized layout is written back under layout.xml in the same cache, so the stream
        // returned next covers the whole archive with the translated layout.
        xptZipFile.writeEntry(LAYOUT_FILENAME,  new ByteArrayInputStream(bos.toByteArray()), true);
        return new CacheInputStream(xptZipCache);        
        
      } catch (Exception e) {
        Logger.log(this, "Cannot parse the "  + LAYOUT_FILENAME, 1);
        // Any failure after buffering, such as a missing or unparsable layout.xml, is logged, and
        // a stream over the cached archive is still returned instead of an exception.
        return new CacheInputStream(xptZipCache);
      }       
        
    } else {
      Logger.log(this, "Input xpt template and/or xliff must not be null.",
                 5);
      throw new NullPointerException("Input xpt template and/or xliff must not be null.");
    }
  }

  /**
   * Applies translations of the given XLIFF document to the layout.
   * @param layout - the xptlayout
   * @param xliff - the XLIFF document
   * @return the modified layout with the translations of the given XLIFF.
   */
  public XMLDocument applyXLIFF(XMLDocument layout, XMLDocument xliff) {
    // Both documents must be non-null; otherwise the method logs and throws a
    // NullPointerException.
    if (layout != null && xliff != null) {
      Logger.log(this, "Applying the xliff messages to the " + LAYOUT_FILENAME + ".",
                 1);
      applyXLIFFToLayout(layout, xliff);
      Logger.log(this, "Application is done.", 1);
    } else {
      Logger.log(this, "Input " + LAYOUT_FILENAME + " and/or xliff must not be null.",
                 5);
      throw new NullPointerException("Input " + LAYOUT_FILENAME + " and/or xliff must not be null.");
    }
    return layout;
  }

  /**
   * Mirrors extractTransUnits: it visits the same element kinds and rebuilds the same keys, then
   * looks each key up in the table built from the XLIFF. When a key has no unit, null is passed
   * down and the receiving helper logs the missing translation and leaves the original text.
   */
  private void applyXLIFFToLayout(XMLDocument layout, XMLDocument xliff) {
    Hashtable<String, TransUnit> units = CommonXLIFFUtil.XLIFF2TransUnits(xliff);
    XMLElement root = (XMLElement)layout.getDocumentElement();

    // Apply translations to TextBox text
    NodeList textBoxList = root.getElementsByTagName(TEXT_BOX_TAG);
    for (int i = 0; i < textBoxList.getLength(); ++i) {
      XMLElement textBoxElement = (XMLElement)textBoxList.item(i);
      
      XMLElement contentElement =
        (XMLElement)textBoxElement.getChildrenByTagName(CONTENT_TAG).item(0);
      
      if (contentElement != null) {  
        // Get id attribute
        String id = textBoxElement.getAttribute(ID_ATTR);
        // TextBoxes are looked up by their bare id, matching the key used during extraction.
        TransUnit unit = units.get(id);
        setTextContent(contentElement, unit, layout);
      }
    }

    // Apply translations to DataField formula literals
    NodeList dataFieldList = root.getElementsByTagName(DATA_FIELD_TAG);
    for (int i = 0; i < dataFieldList.getLength(); ++i) {
      XMLElement dataFieldElement = (XMLElement)dataFieldList.item(i);
      String id = dataFieldElement.getAttribute(ID_ATTR);
      // Formula literals are applied even for DataFields inside TextBox content; the TextBox pass
      // above has already moved those elements back into place.
      applyToFormula(dataFieldElement, id, layout, units);
    }  
      
    // Apply translations to DataTableHeaders
    NodeList dataTableHeaderNodeList = root.getElementsByTagName(DATA_TABLE_HEADER_TAG);
    for (int i = 0; i < dataTableHeaderNodeList.getLength(); ++i) {
      XMLElement dataTableHeaderElement = (XMLElement)dataTableHeaderNodeList.item(i);
      String id = dataTableHeaderElement.getAttribute(ID_ATTR);
      // units.get returns null when the XLIFF has no entry for this header id;
      // applyValueToProperty then logs it and keeps the label.
      applyValueToProperty(dataTableHeaderElement, LABEL_VALUE, units.get(id)); 
    }
      
    // Apply translations to DataTableColumn formula literals
    NodeList dataTableColumnList = root.getElementsByTagName(DATA_TABLE_COLUMN_TAG);
    for (int i = 0; i < dataTableColumnList.getLength(); ++i) {
      XMLElement dataTableColumnElement = (XMLElement)dataTableColumnList.item(i);
      String id = dataTableColumnElement.getAttribute(ID_ATTR);
      applyToFormula(dataTableColumnElement, id, layout, units);
    }

    // Apply translations to totalRow
    NodeList totalRowNodeList = root.getElementsByTagName(TOTAL_ROW_TAG);
    for (int i = 0; i < totalRowNodeList.getLength(); ++i) {
      XMLElement totalRowElement = (XMLElement)totalRowNodeList.item(i);
      NodeList cellList = totalRowElement.getChildrenByTagName(CELL_TAG);
      for (int j = 0; j < cellList.getLength(); ++j) {
        XMLElement cellElement = (XMLElement)cellList.item(j);
        String id = cellElement.getAttribute(ID_ATTR);
      
        // The label key and the literal keys follow the same schemes used for totalRow cells
        // during extraction.
        applyValueToProperty(cellElement, LABEL_VALUE, units.get(id + "_" + LABEL_VALUE));
        applyToFormula(cellElement, id, layout, units);
      }
    }
    
    // Apply translations to Crosstab
    NodeList crosstabNodeList = root.getElementsByTagName(CROSSTAB_TAG);
    for (int i = 0; i < crosstabNodeList.getLength(); ++i) {
      XMLElement crosstabElement = (XMLElement)crosstabNodeList.item(i);
      String id = crosstabElement.getAttribute(ID_ATTR);
      
      // Each suffix lookup is paired with the property key it came from, so "_tclt" goes only into
      // the total-column label.
      TransUnit unit = units.get(id + TOTAL_COLUMN_LABEL_TEXT_SUFFIX);
      applyValueToProperty(crosstabElement, TOTAL_COLUMN_LABEL_TEXT_VALUE, unit);      
      unit = units.get(id + TOTAL_ROW_LABEL_TEXT_SUFFIX);
      applyValueToProperty(crosstabElement, TOTAL_ROW_LABEL_TEXT_VALUE, unit);    
    }
    
    // Apply translations to MeasureHeader
    NodeList measureHeaderNodeList = root.getElementsByTagName(MEASURE_HEADER_TAG);
    for (int i = 0; i < measureHeaderNodeList.getLength(); ++i) {
      XMLElement measureHeaderElement = (XMLElement)measureHeaderNodeList.item(i);
      String id = measureHeaderElement.getAttribute(ID_ATTR);
      
      TransUnit unit = units.get(id + TOTAL_MEASURE_LABEL_TEXT_SUFFIX);
      applyValueToProperty(measureHeaderElement, TOTAL_MEASURE_LABEL_TEXT_VALUE, unit);
      unit = units.get(id + SUBTOTAL_MEASURE_LABEL_TEXT_SUFFIX);
      applyValueToProperty(measureHeaderElement, SUBTOTAL_MEASURE_LABEL_TEXT_VALUE, unit);
    }
    
    // Apply translations to MeasureItem
    NodeList measureItemNodeList = root.getElementsByTagName(MEASURE_ITEM_TAG);
    for (int i = 0; i < measureItemNodeList.getLength(); ++i) {
      XMLElement measureItemElement = (XMLElement)measureItemNodeList.item(i);
      String id = measureItemElement.getAttribute(ID_ATTR);
      
      TransUnit unit = units.get(id + MEASURE_LABEL_TEXT_SUFFIX);
      applyValueToProperty(measureItemElement, MEASURE_LABEL_TEXT_VALUE, unit);
      applyToFormula(measureItemElement, id, layout, units);
    }
    
    // Apply translations to Charts
    NodeList chartNodeList = root.getElementsByTagName(CHART_TAG);
    for (int i = 0; i < chartNodeList.getLength(); ++i) {
      XMLElement chartElement = (XMLElement)chartNodeList.item(i);
      String id = chartElement.getAttribute(ID_ATTR);
      
      TransUnit unit = units.get(id + CHART_TITLE_TEXT_SUFFIX);
      applyValueToProperty(chartElement, CHART_TITLE_TEXT_VALUE, unit);    
      // Legend labels are matched by property key rather than by position, so their order among
      // the Property children does not matter.
      applyToChartLegend(chartElement, units);
      
      // Apply to data values
      NodeList dataValuesNodeList = chartElement.getElementsByTagName(DATA_VALUES_TAG);
      // As in extraction, data values are applied only when the chart has exactly one DataValues
      // descendant.
      if (dataValuesNodeList.getLength() == 1) {
        XMLElement dataValuesElement = (XMLElement)dataValuesNodeList.item(0);
        applyToFormula(dataValuesElement, id + "_" + DATA_VALUES_TAG, layout, units);
      }
    }

    // Apply translations to Gauges
    NodeList gaugeNodeList = root.getElementsByTagName(GAUGE_TAG);
    for (int i = 0; i < gaugeNodeList.getLength(); ++i) {
      XMLElement gaugeElement = (XMLElement)gaugeNodeList.item(i);
      String id = gaugeElement.getAttribute(ID_ATTR);
      
      // Apply to data values
      NodeList dataValuesNodeList = gaugeElement.getElementsByTagName(DATA_VALUES_TAG);
      if (dataValuesNodeList.getLength() == 1) {
        XMLElement dataValuesElement = (XMLElement)dataValuesNodeList.item(0);
        applyToFormula(dataValuesElement, id + "_" + DATA_VALUES_TAG, layout, units);
      }
    }
  }
  
  /**
   * Rewrites the value of each direct Property child whose key is "chartLegendLabel" followed by
   * digits, using the unit keyed by chart id + "_" + property key. Empty original values are
   * skipped, and a missing unit is logged while the original value is kept.
   */
  private void applyToChartLegend(XMLElement element, Hashtable<String, TransUnit> units) {
    NodeList propList = element.getChildrenByTagName(PROPERTY_TAG);
    String id = element.getAttribute(ID_ATTR);

    // Get property
    for (int i = 0; i < propList.getLength(); ++i) {
      XMLElement propElement = (XMLElement)propList.item(i);
      String chartLegendLabelKey = propElement.getAttribute(KEY_ATTR);
      if (chartLegendLabelKey.startsWith(CHART_LEGEND_LABEL_VALUE)) {
        Pattern pattern = Pattern.compile(CHART_LEGEND_LABEL_VALUE + "[0-9]+"); 
        Matcher matcher = pattern.matcher(chartLegendLabelKey); 

        if (matcher.matches()) {
          String orgText = propElement.getAttribute(VALUE_ATTR);
          // An empty original value is left alone even if the XLIFF has a unit for it.
          if (orgText != null && orgText.length() > 0) {
            TransUnit unit = units.get(id + "_" + chartLegendLabelKey);
            if (unit != null) {
              propElement.setAttribute(VALUE_ATTR, unit.getTargetValue());          
            } else
              Logger.log(this, "Translation for \"" + orgText +
                         "\" doesn't exist in the xliff.", 4);
          }
        }
      }
    }
  }

  /**
   * Looks up unit id + "_literal_" + k for the k-th literal under the element's single formula.
   * The literals must keep the order they had during extraction, because only their position ties
   * them to a unit.
   */
  private void applyToFormula(XMLElement element, String id, XMLDocument layout, Hashtable<String, TransUnit> units) {
    NodeList formulaList = element.getElementsByTagName("formula");
    if (formulaList.getLength() == 1) {
      XMLElement formulaElement = (XMLElement)formulaList.item(0);
      NodeList literalList = formulaElement.getElementsByTagName("literal");
      for (int k = 0; k < literalList.getLength(); ++k) {
        XMLElement literalElement = (XMLElement)literalList.item(k);
        TransUnit unit = units.get(id + "_" + LITERAL_TAG + "_" + k);
        setTextContent(literalElement, unit, layout);
      }
    }
  }

  /**
   * Replaces an element's content with a unit's target text and reuses the original inline
   * elements for its placeholders. Content that is empty or without a unit is left as it is; a
   * missing unit is logged.
   */
  private void setTextContent(XMLElement contentElement, TransUnit unit, XMLDocument layout) {
    String orgContentText = contentElement.getTextContent();
    if (orgContentText != null && orgContentText.length() > 0) {
      if (unit != null) {
        // A deep copy is taken before the content is dismantled, so the original children can be
        // put back if rebuilding fails.
        XMLElement orgContent = (XMLElement)contentElement.cloneNode(true);
        try {
          // A fresh map and a counter at 0 make the numbering match what getTextContent produced
          // for this same content during extraction.
          mPlaceHolderMap = new HashMap<String, XMLElement>();
          mPlaceHolderNum = 0;

          createPlaceHolderMap(contentElement);
          createNewElement(contentElement, unit.getTargetValue(), layout);
        } catch (Exception e) {
          // On any failure, the partly rebuilt children are removed and the copied originals are
          // moved back. Examples are a placeholder number that is absent from the map (a null
          // lookup in createNewElement) or a marker with no closing "]".
          while (contentElement.getFirstChild() != null)
            contentElement.removeChild(contentElement.getFirstChild());
          while (orgContent.getFirstChild() != null)
            contentElement.appendChild(orgContent.getFirstChild());
          Logger.log(this, "There is a problem in the target value in the xliff for \"" + orgContentText +
                     "\".", 4);
        }          
      } else
        Logger.log(this, "Translation for \"" + orgContentText +
                   "\" doesn't exist in the xliff.", 4);
    }
  }

  /**
   * Empties the element and records its inline elements by placeholder number, in the same
   * pre-order as getTextContent. A span or div is stored and then emptied recursively, so nested
   * items take the numbers that follow it. Text nodes and unlisted elements are removed and
   * discarded, because the target text supplies the new wording.
   */
  private void createPlaceHolderMap(XMLElement element) {
    NodeList childNodes = element.getChildNodes();
    while(childNodes.getLength() > 0){
      // The child list reflects removals, so taking item 0 until it is empty detaches every child
      // in order.
      Node tmp = element.removeChild(childNodes.item(0));
      if (tmp.getNodeName().equals(SPAN_TAG) ||  tmp.getNodeName().equals(DIV_TAG)) {
        mPlaceHolderMap.put(String.valueOf(mPlaceHolderNum), (XMLElement)tmp);
        mPlaceHolderNum++;
        createPlaceHolderMap((XMLElement)tmp);
      } else if (tmp.getNodeName().equals(OBJECT_TAG) || 
                 tmp.getNodeName().equals(BR_TAG) ||  
                 tmp.getNodeName().equals(DATA_FIELD_TAG) ||
                 tmp.getNodeName().equals(A_TAG)) {
        mPlaceHolderMap.put(String.valueOf(mPlaceHolderNum), (XMLElement)tmp);
        mPlaceHolderNum++;
      }                 
    }
  }

  /**
   * Appends children to an element by scanning the target text. Plain runs become text nodes. Each
   * placeholder brings back its mapped element. For a span or div, the text up to the next marker
   * with the same number is rebuilt inside it first. For example, "Hi [&0]big [&1][&0]there"
   * rebuilds "big " and element 1 inside span 0, then appends "there".
   */
  private void createNewElement(XMLElement element, String targetText, XMLDocument layout) {
    int currentPosition = 0;

    while (currentPosition < targetText.length()) {
      // When no further marker exists, the rest of the text is treated as one plain run.
      int placeHolderPosition = targetText.indexOf(PLACE_HOLDER_START, currentPosition);
      if (placeHolderPosition < 0)
        placeHolderPosition = targetText.length();
      // A positive gap means plain text comes before the next marker; otherwise currentPosition
      // sits on a marker's "[&".
      if (placeHolderPosition - currentPosition > 0) {
        String newText = targetText.substring(currentPosition, placeHolderPosition);
        element.appendChild(layout.createTextNode(newText));
        currentPosition = placeHolderPosition;
      } else {
        // The number is the text between "[&" and the first "]" after it, so "[&12]" looks up key
        // "12".
        int endPosition = targetText.indexOf(PLACE_HOLDER_END, currentPosition);
        String placeHolderNum =
          targetText.substring(currentPosition + PLACE_HOLDER_START.length(), endPosition);
        XMLElement tmp = mPlaceHolderMap.get(placeHolderNum);
        if (tmp.getNodeName().equals(SPAN_TAG) ||  tmp.getNodeName().equals(DIV_TAG)) {
          // The closing marker is found by searching for the identical "[&n]" after the opening
          // one. In "[&0]a[&1][&0]", the search for "[&0]" starts at index 4 and finds index 9, so
          // "a[&1]" is rebuilt inside element 0.
          int nextPlaceHolderLoc =
            targetText.indexOf(PLACE_HOLDER_START + placeHolderNum + PLACE_HOLDER_END, endPosition + PLACE_HOLDER_END.length());
          String tmpText = targetText.substring(endPosition + PLACE_HOLDER_END.length(), nextPlaceHolderLoc);
          createNewElement(tmp, tmpText, layout);    
          // endPosition moves to the "]" of the closing marker, so scanning resumes after the
          // whole wrapped section.
          endPosition = targetText.indexOf(PLACE_HOLDER_END, nextPlaceHolderLoc);
        }
        element.appendChild(tmp);
        currentPosition = endPosition + PLACE_HOLDER_END.length();        
      }
    }
  }

  /**
   * Sets the value of the first direct Property child whose key matches, using the unit's target
   * value. An empty original value is left unchanged, and a null unit is logged and leaves the
   * value in place.
   */
  private void applyValueToProperty(XMLElement element, String key, TransUnit unit) {
    NodeList propList = element.getChildrenByTagName(PROPERTY_TAG);

    // Get property
    for (int i = 0; i < propList.getLength(); ++i) {
      XMLElement propElement = (XMLElement)propList.item(i);
      if(propElement.getAttribute(KEY_ATTR).equals(key)) {
        String orgText = propElement.getAttribute(VALUE_ATTR);
        if (orgText != null && orgText.length() > 0) {
          if (unit != null) {
            propElement.setAttribute(VALUE_ATTR, unit.getTargetValue());          
          } else
            Logger.log(this, "Translation for \"" + orgText +
                       "\" doesn't exist in the xliff.", 4);
        }
        // Only the first Property with the matching key is considered; later duplicates keep their
        // values.
        break;
      }
    }
  }
}
