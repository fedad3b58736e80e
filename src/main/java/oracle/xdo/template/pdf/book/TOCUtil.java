package oracle.xdo.template.pdf.book;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.pdf.util.PDFDocMerger;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.RTFProcessor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of utility methods used during table of contents generation.
 */

public class TOCUtil
{
  public static final String RCS_ID =
    "$Header$";

  public static final String FO_PREFIX = "fo";
  public static final String FO_NS = "http://www.w3.org/1999/XSL/Format";

  public static final String XDOBB_PREFIX = "xdobb";
  public static final String XDOBB_PREFIXED = XDOBB_PREFIX + ":";
  /**
   * Returned by BBNSResolver for "xdobb" and used as the namespace of every element made by
   * createXDOBBElement.
   */
  public static final String XDOBB_NS = "http://xmlns.oracle.com/oxp/book/";

  public static final String ELEMENT_TOC_TEMPLATE = "toc-template";
  public static final String ELEMENT_TITLE_PAGE = "title-page";
  public static final String ELEMENT_ITEM = "item";
  public static final String ELEMENT_VOLUME_BREAK = "volume-break";
  public static final String ELEMENT_FILENAME = "filename";
  public static final String ELEMENT_LABEL = "label";
  public static final String ELEMENT_CONTENT = "content";
  public static final String ELEMENT_CONTENT_CONTAINER = "content-container";
  public static final String ELEMENT_COVER_PAGE = "cover-page";
  public static final String ELEMENT_CLOSING_PAGE = "closing-page";
  public static final String ELEMENT_BLANK_PAGES = "blank-pages";
  public static final String ELEMENT_TEMPLATE = "template";
  public static final String ELEMENT_PAGE_NUMBER = "page-number";
  public static final String ELEMENT_VOLUME = "volume";
  public static final String ELEMENT_PAGENUM_TEMPLATE = "pagenum-template";
  public static final String ELEMENT_PAGES = "pages";
  public static final String ELEMENT_PAGES_DISPLAY = "pages-display";
  public static final String ELEMENT_MAIN_TEMPLATE = "main-template";
  public static final String ELEMENT_TOC_OVERLAY = "toc-overlay";
  public static final String ELEMENT_PAGE_LABEL = "page-label";
  public static final String ELEMENT_START_PAGE_NUMBER =
                               "start-page-number";
  public static final String ELEMENT_VOLUME_COVER_PAGE =
                               "volume-cover-page";
  public static final String ELEMENT_EXPORTER_PROPERTY = "exporter-property";
  public static final String ELEMENT_PROPERTY_KEY = "key";
  public static final String ELEMENT_PROPERTY_VALUE = "value";

  /**
   * These qualified names are what findElements and getParentOfType compare against, since both
   * match on getNodeName rather than on namespace URI and local name.
   */
  public static final String XDOBB_TOC_TEMPLATE =
    XDOBB_PREFIXED + ELEMENT_TOC_TEMPLATE;
  public static final String XDOBB_TITLE_PAGE =
    XDOBB_PREFIXED + ELEMENT_TITLE_PAGE;
  public static final String XDOBB_ITEM =
    XDOBB_PREFIXED + ELEMENT_ITEM;
  public static final String XDOBB_VOLUME_BREAK =
    XDOBB_PREFIXED + ELEMENT_VOLUME_BREAK;
  public static final String XDOBB_FILENAME =
    XDOBB_PREFIXED + ELEMENT_FILENAME;
  public static final String XDOBB_LABEL =
    XDOBB_PREFIXED + ELEMENT_LABEL;
  public static final String XDOBB_CONTENT =
    XDOBB_PREFIXED + ELEMENT_CONTENT;
  public static final String XDOBB_CONTENT_CONTAINER =
    XDOBB_PREFIXED + ELEMENT_CONTENT_CONTAINER;
  public static final String XDOBB_COVER_PAGE =
    XDOBB_PREFIXED + ELEMENT_COVER_PAGE;
  public static final String XDOBB_CLOSING_PAGE =
    XDOBB_PREFIXED + ELEMENT_CLOSING_PAGE;
  public static final String XDOBB_BLANK_PAGES =
    XDOBB_PREFIXED + ELEMENT_BLANK_PAGES;
  public static final String XDOBB_TEMPLATE =
    XDOBB_PREFIXED + ELEMENT_TEMPLATE;
  public static final String XDOBB_PAGE_NUMBER =
    XDOBB_PREFIXED + ELEMENT_PAGE_NUMBER;
  public static final String XDOBB_VOLUME =
    XDOBB_PREFIXED + ELEMENT_VOLUME;
  public static final String XDOBB_PAGENUM_TEMPLATE =
    XDOBB_PREFIXED + ELEMENT_PAGENUM_TEMPLATE;
  public static final String XDOBB_PAGES =
    XDOBB_PREFIXED + ELEMENT_PAGES;
  public static final String XDOBB_PAGES_DISPLAY =
    XDOBB_PREFIXED + ELEMENT_PAGES_DISPLAY;
  public static final String XDOBB_MAIN_TEMPLATE =
    XDOBB_PREFIXED + ELEMENT_MAIN_TEMPLATE;
  public static final String XDOBB_TOC_OVERLAY =
    XDOBB_PREFIXED + ELEMENT_TOC_OVERLAY;
  public static final String XDOBB_PAGE_LABEL =
    XDOBB_PREFIXED + ELEMENT_PAGE_LABEL;
  public static final String XDOBB_START_PAGE_NUMBER =
    XDOBB_PREFIXED + ELEMENT_START_PAGE_NUMBER;
  public static final String XDOBB_VOLUME_COVER_PAGE =
    XDOBB_PREFIXED + ELEMENT_VOLUME_COVER_PAGE;
  public static final String XDOBB_EXPORTER_PROPERTY =
    XDOBB_PREFIXED + ELEMENT_EXPORTER_PROPERTY;

  public static final String USE_OUTSIDE_IN_PDF_EXPORT =
    "use-outside-in-pdf-export";

  /**
   * Resolves namespaces for the "xdobb" and "fo" prefixes.
   */
  private static NSResolver sNSResolver = null;
  
  /**
   * Caches the XMLDocument.createElementNS method of interest.
   */
  private static Method sCreateElementNSMethod = null;
  
  /**
   * NSResolver implementation for the "xdobb" and "fo" prefixes.
   */
  public static class BBNSResolver implements NSResolver
  {
    /**
     * Returns namespace based on prefix.
     *
     * @param prefix 
     *            the namespace prefix corresponding to the namespace.
     * @return 
     *            the namespace associated with the namespace prefix.
     */
    public String resolveNamespacePrefix(String prefix)
    {
      String ns = null;
      
      // Only the exact prefixes "xdobb" and "fo" resolve, and any other prefix yields null. A null
      // prefix throws NullPointerException here.
      if (prefix.equals("xdobb"))
      {
        ns = XDOBB_NS;
      }
      else if (prefix.equals("fo"))
      {
        ns = FO_NS;
      }
      
      return ns;        
    }
  }

  /**
   * Get an NSResolver instance.
   *
   * @return the namespace resolver.
   */
  public static NSResolver getNSResolver()
  {
    // One shared instance is created on first use. BBNSResolver has no fields, so every caller can
    // use the same one.
    if (sNSResolver == null)
    {
      sNSResolver = new BBNSResolver();
    }
    
    return sNSResolver;
  }

  /**
   * Creates an XDOBB element
   *
   * @param factory the object to use to create the elements.
   * @param tagName the name of the element to create.
   * @exception Exception if invalid tag name.
   */
  public static XMLElement createXDOBBElement(XMLDocument factory,
                                              String tagName) throws Exception
  {
    return createElementNS(factory, XDOBB_NS, tagName);
  }
   
   /**
    * Creates an element with corresponding namepace.
    *
    * @param factory the object to use to create the elements.
    * @param ns the namespace for the element to create.
    * @param tagName the name of the element to create.
    * @exception Exception if invalid tag name.
    */
   public static XMLElement createElementNS(XMLDocument factory,
                                            String ns, String tagName)
   throws Exception
   {
     if (sCreateElementNSMethod == null)
     {
       // The method is looked up once, on the class of the first factory passed, and that Method
       // is reused for every later call, so every factory passed afterwards must be an instance of
       // that same class.
       sCreateElementNSMethod = 
         factory.getClass().getMethod(
           "createElementNS", new Class[]{String.class, String.class});                                  
     }

     // Any exception thrown by createElementNS itself, such as for an invalid tag name, reaches
     // the caller wrapped in an InvocationTargetException.
     Object returnElement = 
      sCreateElementNSMethod.invoke(
       factory, new Object[]{ns, tagName});
     
     // The factory's createElementNS must return an XMLElement, or this cast throws
     // ClassCastException.
     return (XMLElement)returnElement;
   }

  /**
   * Retrieves all elements within a DOM tree having a matching tag name. 
   *
   * @param name the tag name to match on.
   * @param parent the tree.
   *
   * @return the vector of matching elements; empty if none found.
   */
  public static Vector findElements(String name, XMLDocument parent)
    throws Exception
  {
    NodeList allNodes = parent.selectNodes(".//*");

    // Starts with room for one element and grows as matches are added; an empty vector, never
    // null, is returned when nothing matches.
    Vector nodes = new Vector(1);

    int nodeCount = allNodes.getLength();

    for (int i = 0; i < nodeCount; i++)
    {
      XMLElement next = (XMLElement) allNodes.item(i);

      if (next.getNodeName().equals(name))
      {
        nodes.addElement(next);
      }
    }

    return nodes;
  }
    
  /**
   * Finds XMLElement's parent of the specified type.
   *
   * @param elem element to begin search from.
   * @param type target type.
   *
   * @return the first node or null if does not exist.
   */
  public static XMLElement getParentOfType(XMLElement elem, String type)
  {
    // The search starts at the parent, so elem itself is never returned even when its own name
    // matches. Names compare as qualified names, prefix included.
    Node parent = elem.getParentNode();

    // The search stops at the document node above the root element.
    while (parent instanceof XMLElement)
    {
      if (parent.getNodeName().equals(type))
      {
        return (XMLElement)parent;
      }

      parent = parent.getParentNode();
    }

    // not found
    return null;
  }

  /**
   * Return the number of levels this node is from the root
   * of the DOM tree. 0 if parent node is null.
   *
   * @param node the to calculate the level for.
   * @return the level.
   */
  public static int getNestingLevel(Node node)
  {
    // Counts ancestors recursively. A node with no parent is level 0, a root element under its
    // document is level 1, and that element's child is level 2. Recursion depth equals tree depth.
    Node parentNode = node.getParentNode();

    if (parentNode != null)
    {
      return getNestingLevel(parentNode) + 1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Given a path to an RTF template, create an XSL-FO template
   * and write it to the given output.
   *
   * @param rtf input template.
   * @param configuration configuration properties.
   * @param out output xsl-fo template.
   * @exception Exception if error occurs.
   */
  public static void createXSLTemplate(String rtf, Properties configuration,
                                       String out) throws Exception
  {
    InputStream input = PDFUtil.getInputStream(rtf);
    try
    {
      RTFProcessor processor = new RTFProcessor(input);
      processor.setConfig(configuration);
      processor.setOutput(out);
      // The processor reads the template stream during process(), so the input is closed only after
      // it returns.
      processor.process();
    }
    finally
    {
      input.close();
    }
  }
      
  /**
   * Given a path to an RTF template, create an XSL-FO template
   * and return as an W3C Document object.
   *
   * @param rtf input template.
   * @param configuration configuration properties.
   * @return xsl-fo w3c dom document.
   * @exception Exception if error occurs.
   */
  public static Document createXSLTemplate(String rtf,
                                           Properties configuration)
    throws Exception
  {
    InputStream input = PDFUtil.getInputStream(rtf);
    Document xslDoc;
    try
    {
      RTFProcessor processor = new RTFProcessor(input);
      processor.setConfig(configuration);
      // With no output set, the generated XSL-FO comes back as the returned Document.
      xslDoc = processor.process();
    }
    finally
    {
      input.close();
    }

    return xslDoc;
  }

  /**
   * Given an XSL-FO template and XML Data, create a PDF
   * document.
   *
   * @param tmpDir path to temporary directory.
   * @param configuration settings.
   * @param xmlData path to XML Data.
   * @param xslTemplate path to XSL-FO template.
   * 
   * @return path to pdf document.
   * @exception Exception if error occurs.
   */
  public static String createPDF(String tmpDir, Properties configuration,
                                 String xmlData, String xslTemplate)
    throws Exception
  {
    // The file name is built from the "pdf-template." prefix, a random part and ".pdf", inside
    // tmpDir. Nothing here deletes it, so the returned path is the caller's only handle on the
    // file.
    String newFile = PDFUtil.getUniqueRandomFilename("pdf-template.", 
                                                     ".pdf", tmpDir);
    OutputStream out = PDFUtil.getOutputStream(newFile);
    InputStream xmlIn = PDFUtil.getInputStream(xmlData);
    InputStream xslIn = PDFUtil.getInputStream(xslTemplate);

    try
    {
      // render PDF
      FOProcessor processor = new FOProcessor();
      processor.setConfig(configuration);
      processor.setData(xmlIn);
      processor.setOutput(out);
      processor.setTemplate(xslIn);
      // generate() consumes both input streams and writes the output, so all three stay open until
      // it returns.
      processor.generate();

      out.flush();
    }
    finally
    {
      // close
      try
      {
        out.close();
      }
      finally
      {
        try
        {
          xmlIn.close();
        }
        finally
        {
          xslIn.close();
        }
      }
    }

    return newFile;
  }

  /**
   * Write the contents of an XMLElement to a file.
   *
   * @param xmlElement to be written.
   * @param filePath path to the file to write to. 
   *
   * @exception Exception if error occurs.
   */
  public static void writeXMLToFile(XMLElement xmlElement, String filePath)
    throws Exception
  {
    OutputStream out = PDFUtil.getOutputStream(filePath);
    writeXMLToStream(xmlElement,  out);
    out.flush();
    out.close();
  }

  /**
   * Write the contents of an XMLElement to a stream.
   *
   * @param xmlElement to be written.
   * @param outputStream stream.
   *
   * @exception Exception if error occurs.
   */
  public static void writeXMLToStream(XMLElement xmlElement, 
                                      OutputStream outputStream)
    throws Exception
  {
    // The element and its whole subtree are written encoded as UTF-8.
    xmlElement.print(outputStream, "UTF-8");
  }

  /**
   * Writes an xml element to a random file with the specified prefix
   * in the specified temporary directory. The file is guaranteed to
   * be unique.
   *
   * @param tmpDir directory to create the file in.
   * @param elem the element to write.
   * @param prefix will appear before the random id.
   *
   * @return the path to the file created.
   * @exception Exception if error occurs.
   */
  public static String writeXMLToRandomFile(String tmpDir, 
                                            XMLElement elem,
                                            String prefix) throws Exception
  {
    String filePath =
      PDFUtil.getUniqueRandomFilename(prefix, ".xml", tmpDir);
    writeXMLToFile(elem, filePath);

    return filePath;
  }

  /**
   * Merge a series of PDF documents together.
   *
   * @param inputFiles list of PDF documents; in document order.
   * @param outputPathOrUrl output path.
   *
   * @exception Exception if error occurs.
   */
  public static void merge(String[] inputFiles, String outputPathOrUrl)
    throws Exception
  {
    OutputStream out = PDFUtil.getOutputStream(outputPathOrUrl);
    try
    {

    // Inputs keep the order of inputFiles, which becomes the page order of the merged output.
    Object[] inputs = new Object[inputFiles.length];

    // collect inputs
    for (int i = 0; i < inputFiles.length; i++)
    {
      // add file path
      inputs[i] = PDFUtil.getInputObject(inputFiles[i]);
    }

    // merge
    PDFDocMerger merger = new PDFDocMerger(inputs, out);
    // The key is the same string as Constants.PDF_MERGE_DESTS.
    merger.setConfig("pdf_merge_dests",
                     "true"); // merge preserve PDF bookmarks, named dests
    merger.process();

    out.flush();
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Opens a xml document.
   *
   * @param path to the document.
   * @return the XMLDocument
   * @exception Exception if error occurs.
   */
  public static Document createXMLDocument(String path) throws Exception
  {
    InputStream in = PDFUtil.getInputStream(path);

    // The stream is opened here and closed by the overload once parsing ends.
    return createXMLDocument(in);
  }

  /**
   * Opens a xml document.
   *
   * @param in stream of the document.
   * @return the XMLDocument
   * @exception Exception if error occurs.
   */
  public static Document createXMLDocument(InputStream in) 
    throws Exception
  {
    // parse without validation
    DOMParser parser = new DOMParser();
    parser.setValidationMode(false);
    // DTD validation and XML Schema validation are separate switches. Both are turned off so that
    // documents without a DTD or schema still parse.
    parser.setSchemaValidationMode(false); 
    Document data;
    try
    {
      parser.parse(in);
      data = parser.getDocument();
    }
    finally
    {
      // The stream is closed here, so callers must not read it again; the returned Document no
      // longer depends on it.
      in.close();
    }
    
    return data;    
  }
}
