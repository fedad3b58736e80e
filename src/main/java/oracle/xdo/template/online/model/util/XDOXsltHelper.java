package oracle.xdo.template.online.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.xdo.XDOException;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Static helpers for running XSL transformations over XML documents and copying FO trees between
 * them; the private constructor blocks instantiation.
 */
public class XDOXsltHelper
{

    /**
     * Holds two documents exactly as passed in; the getters return the same references.
     */
    public static class DocumentPair
    {
        XMLDocument mFirst = null;
        XMLDocument mSecond = null;

        public DocumentPair(XMLDocument first, XMLDocument second)
        {
            mFirst = first;
            mSecond = second;
        }

        public XMLDocument getFirst()
        {
            return mFirst;
        }

        public XMLDocument getSecond()
        {
            return mSecond;
        }
    }

    protected static Logger sLog =
        XDOLoggerManager.getLogger("oracle.xdo.template.online.model.util");

    /**
     * Get the first child element. 
     * @param p the parent element
     * @return the first child element, or null if there is none
     */
    public static Element getFirstChildElement(Element p)
    {
        // Only direct children are searched, so text, comment and processing-instruction nodes
        // before the first element are skipped.
        NodeList li = p.getChildNodes();
        Element child = null;
        if (li != null && li.getLength() > 0)
        {
            int len = li.getLength();
            for (int i = 0; i < len; i++)
            {
                if (li.item(i) instanceof Element)
                {
                    child = (Element) li.item(i);
                    break;
                }
            }
        }
        return child;
    }

    private XDOXsltHelper()
    {
    }

    /**
     * Deep copy of FO element, resolving namespace mismatch. 
     * @param fac
     * @param src
     * @param tgtParent
     */
    public static void deepCopyFoElement(FoNodeFactory fac, Node src,
                                         Element tgtParent)
    {
        // Only elements and text are copied; comments, processing instructions and other node
        // kinds are silently dropped along with their subtrees.
        Node child;
        NodeList children = src.getChildNodes();
        if (src instanceof Element)
        {
            if (src instanceof Element)
            {
                String tag = ((Element) src).getTagName();
                if (tag.length() < 3 || !tag.substring(0, 2).equals("fo"))
                {
                    sLog.warning("Unsupported element tag: " + tag);
                }
                else
                {
                    // Drops everything up to the last colon, so "fo:block" gives ind 2 and newTag
                    // "block"; a tag with no colon gives ind -1 and is kept whole.
                    int ind = tag.lastIndexOf(":");
                    String newTag = tag.substring(ind + 1);
                    // The new element comes from the factory, so it takes the factory's namespace
                    // instead of the source prefix; this is how the namespace mismatch is
                    // resolved.
                    Element elem = fac.createElement(newTag);
                    tgtParent.appendChild(elem);
                    // Attributes go on before the children are copied, so the children are
                    // appended to an element that already carries them.
                    copyAttributes((Element) src, elem);
                    if (children != null && children.getLength() > 0)
                    {
                        int ccnt = children.getLength();
                        for (int i = 0; i < ccnt; i++)
                        {
                            child = children.item(i);
                            // Recursion passes the new element as the parent, so text children
                            // below reach the cast to XMLElement; the factory must create
                            // XMLElement instances.
                            deepCopyFoElement(fac, child, elem);
                        }
                    }
                }
            }
        }
        else if (src instanceof Text)
        {
            ((XMLElement) tgtParent).addText(((XMLText) src).getText());
        }
    }

    /**
     * Copy the attributes.
     * @param src
     * @param tgt
     */
    private static void copyAttributes(Element src, Element tgt)
    {
        NamedNodeMap attrs = src.getAttributes();
        int len = attrs.getLength();
        for (int i = 0; i < len; i++)
        {
            Attr attr = (Attr) attrs.item(i);
            String k = attr.getName();
            String v = attr.getValue();
            // The length guard keeps substring(0, 6) in range for names shorter than six
            // characters. Namespace declarations are not copied because the target element's
            // namespace comes from the factory.
            if (k.length() > 5 && "xmlns:".equals(k.substring(0, 6)))
            {
                continue; // skip namespace attrs.
            }
            else if (k.length() > 5 && "fo:fo:".equals(k.substring(0, 6)))
            {
                // Example: "fo:fo:font-size" becomes "fo:font-size"; only one doubled prefix is
                // removed.
                k =
 k.substring(3); // remove the duplicate fo.
            }

            tgt.setAttribute(k, v);
        }
    }

    /**
     * This is a helper method to transform between the XSL generated and the 
     * modelData.xml.Note that for the convenience purpose, the modelData.xml is
     * directly provided for transformation 
     * @param xslDoc the xsl file
     * @param modelData the first level document of the modelData
     * @param version
     * @return the processed document fragment: note that this only return transformation of the
     * XSL fragment and does not include the original XMLModelData. This can be combined with the first level
     * if needed. 
     */
    public static XMLDocumentFragment transform(XMLDocument xslDoc,
                                                XMLDocument modelData,
                                                XSLProcessor.XSLTVersion version)
    {
        // Any failure in compiling or running the stylesheet is printed and null is returned.
        XSLProcessor processor = new XSLProcessor();
        processor.setXSLTVersion(version);
        XSLStylesheet xsl;
        XMLDocumentFragment result = null;
        try
        {
            xsl = processor.newXSLStylesheet(xslDoc);
            result = processor.processXSL(xsl, modelData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the list of data type which does not appear in the modelData.xml.
     * @param layout
     * @param modelData
     * @return the node paths of the unmatched data types
     */
    private static List<String> getUnmatchedDataType(XMLDocument layout,
                                                     XMLDocument modelData)
    {
        List<String> tlist = new ArrayList<String>();
        // The layout's first child is expected to be its root element. DataType elements are
        // looked up only among that root's direct children.
        XMLElement root = (XMLElement) layout.getFirstChild();
        NodeList typeList = root.getChildrenByTagName("DataType");
        int len = typeList.getLength();
        String node;
        String tag;
        int sz;
        for (int i = 0; i < len; i++)
        {
            node = ((Element) typeList.item(i)).getAttribute("node");
            tag = BaseNodeHelper.getPathEnd(node);
            // Only the last step of each node path is searched, and it is matched anywhere in the
            // model data, at any depth.
            NodeList dli = modelData.getElementsByTagName(tag);
            // A null list counts as zero matches, so that data type is reported.
            sz = (dli != null) ? dli.getLength() : 0;
            if (sz == 0)
            {
                tlist.add(node);
            }
        }
        return tlist;
    }

    /**
     * Transform the XML data from the input stream. 
     * @param xslDoc 
     * @param inputDataStream The data source in the stream
     * @param layout Layout is not used in this method.
     * @param loc The locale used for formatting data in the process. 
     * @return
     */
    public static XMLDocument transform(XMLDocument xslDoc,
                                        InputStream inputDataStream,
                                        XMLDocument layout, Locale loc)
    {
        XMLDocument result = null;

        // convert data to streams 
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ByteArrayInputStream bai = null;

        ByteArrayOutputStream baoDataSource = new ByteArrayOutputStream();

        // output content
        ByteArrayOutputStream resultOutput = new ByteArrayOutputStream();

        try
        {
            // FOProcessor takes its template as a stream, so the XSL document is printed to bytes
            // first.
            xslDoc.print(bao);
            bai = new ByteArrayInputStream(bao.toByteArray());

            // run the XDO processor
            FOProcessor fop = new FOProcessor();
            // The caller's stream is read by generate and is not closed here.
            fop.setData(inputDataStream); //use data stream

            fop.setTemplate(bai);
            fop.setOutput(resultOutput);
            // The bytes written by generate are parsed as XML below, so the format set here must
            // produce well-formed XML.
            fop.setOutputFormat((byte) 19);
            if (loc != null)
            {
                fop.setLocale(loc);
            }
            fop.setOutput(resultOutput);
            DOMParser parser = new DOMParser();
            try
            {
                fop.generate();
                ByteArrayInputStream resultInput = null;
                resultInput =
                        new ByteArrayInputStream(resultOutput.toByteArray());
                try
                {
                    // Parse errors are printed but not rethrown, so getDocument is still reached
                    // after a failed parse.
                    parser.parse(resultInput);
                }
                catch (XMLParseException e)
                {
                    e.printStackTrace();
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }
                result = parser.getDocument();
            }
            catch (XDOException e)
            {
                // A generation failure leaves result null.
                e.printStackTrace();
            }
            bao.flush();
            bao.close();
            baoDataSource.flush();
            baoDataSource.close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Transform the data tree into the real FO XML document.
     * @param xslDoc
     * @param modelData
     * @param layout Layout is not used in this method.
     * @param loc The locale which is used for manipulating the data. 
     * @param timeZone The time zone ID of the transformation; null, the JVM's.
     * @return Output XML
     */
    public static XMLDocument transform(XMLDocument xslDoc,
                                        XMLDocument modelData,
                                        XMLDocument layout, Locale loc,
                                        String timeZone)
    {
        XMLDocument result = null;

        // convert data to streams 
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ByteArrayInputStream bai = null;

        ByteArrayOutputStream baoDataSource = new ByteArrayOutputStream();
        ByteArrayInputStream baiDataSource = null;

        // output content
        ByteArrayOutputStream resultOutput = new ByteArrayOutputStream();

        try
        {
            xslDoc.print(bao);
            bai = new ByteArrayInputStream(bao.toByteArray());
            // The model data is printed to bytes as well, because FOProcessor reads its data from
            // a stream.
            modelData.print(baoDataSource);
            baiDataSource =
                    new ByteArrayInputStream(baoDataSource.toByteArray());

            // run the XDO processor
            FOProcessor fop = new FOProcessor();
            fop.setData(baiDataSource);

            fop.setTemplate(bai);
            fop.setOutput(resultOutput);
            fop.setOutputFormat((byte) 19);
            if (loc != null)
            {
                fop.setLocale(loc);
            }
            if (timeZone != null)
            {
                Properties config = new Properties();
                config.setProperty("xslt-timezone", timeZone);
                fop.setConfig(config);
            }
            fop.setOutput(resultOutput);
            DOMParser parser = new DOMParser();
            try
            {
                fop.generate();
                ByteArrayInputStream resultInput = null;
                resultInput =
                        new ByteArrayInputStream(resultOutput.toByteArray());
                try
                {
                    parser.parse(resultInput);
                }
                catch (XMLParseException e)
                {
                    e.printStackTrace();
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }
                result = parser.getDocument();
            }
            catch (XDOException e)
            {
                e.printStackTrace();
            }
            bao.flush();
            bao.close();
            baoDataSource.flush();
            baoDataSource.close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Transform the XML data with XSLT 2.0 and create the document fragment. If the
     * transformation fails, the data types without matching data are reported. 
     * @param xslDoc
     * @param modelData
     * @return the document fragment, or null on failure
     */
    public static XMLDocumentFragment transformWithXSLT2(XMLDocument xslDoc,
                                                         XMLDocument modelData)
    {
        XSLProcessor processor = new XSLProcessor();
        processor.setXSLTVersion(XSLProcessor.XSLT20);
        XSLStylesheet xsl;
        XMLDocumentFragment result = null;

        // convert data to streams 
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ByteArrayInputStream bai = null;

        try
        {
            // The stylesheet is compiled from the printed bytes, so it sees the serialized form of
            // xslDoc and not the live DOM.
            xslDoc.print(bao);
            bai = new ByteArrayInputStream(bao.toByteArray());
            bao.flush();
            bao.close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            xsl = processor.newXSLStylesheet(bai);
            result = processor.processXSL(xsl, modelData);
            bai.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // xslDoc is passed as the layout, so the DataType elements checked are those under the
            // stylesheet's root. Unmatched types are reported only after a failure.
            List<String> unmatchedList = getUnmatchedDataType(xslDoc, modelData);
            String fldType;
            for (Iterator<String> i = unmatchedList.iterator(); i.hasNext(); )
            {
                fldType = i.next();
                sLog.severe("Unmatched field type: " + fldType);
                System.err.println("Unmatched field type: " + fldType);
            }
        }
        return result;
    }

    /**
     * Transform the XML data with XSLT 2.0 and create the document fragment. If the
     * transformation fails, the data types without matching data are reported and the
     * layout and XSL documents are printed to the error stream. 
     * @param xslDoc
     * @param modelData
     * @param layout
     * @return the document fragment, or null on failure
     */
    public static XMLDocumentFragment transform(XMLDocument xslDoc,
                                                XMLDocument modelData,
                                                XMLDocument layout)
    {
        XSLProcessor processor = new XSLProcessor();
        processor.setXSLTVersion(XSLProcessor.XSLT20);
        XSLStylesheet xsl;
        XMLDocumentFragment result = null;

        // convert data to streams 
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ByteArrayInputStream bai = null;

        try
        {
            xslDoc.print(bao);
            bai = new ByteArrayInputStream(bao.toByteArray());
            bao.flush();
            bao.close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            xsl = processor.newXSLStylesheet(bai);
            result = processor.processXSL(xsl, modelData);
            bai.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            List<String> unmatchedList = getUnmatchedDataType(layout != null ? layout : xslDoc, modelData);
            String fldType;
            for (Iterator<String> i = unmatchedList.iterator(); i.hasNext(); )
            {
                fldType = i.next();
                sLog.severe("Unmatched field type: " + fldType);
                System.err.println("Unmatched field type: " + fldType);
            }

            // Diagnostic printing must not replace the original failure; anything thrown while
            // printing is ignored and null is still returned.
            try
            {
                if (layout != null)
                {
                    System.err.println("XPT >>>");
                    layout.print(System.err);
                }
                else
                {
                    System.err.println("XPT is null. This might be the cause of this issue.");
                }

                if (modelData != null)
                {
                    System.err.println("XML >>>");
                }
                else
                {
                    System.err.println("XML is null. This might be the cause of this issue.");
                }

                if (xslDoc != null)
                {
                    System.err.println("XSL >>>");
                    xslDoc.print(System.err);
                }
                else
                {
                    System.err.println("XSL is null. This might be the cause of this issue.");
                }
            }
            catch (Exception exe)
            {
            }
        }
        return result;
    }

    /**
     * Transform the xml XSLT and data as input stream. 
     * @param xslDoc
     * @param modelData
     * @return
     */
    public static XMLDocumentFragment transform(XMLDocument xslDoc,
                                                InputStream modelData)
    {
        XMLDocument xmlDoc = null;
        DOMParser parser = new DOMParser();
        // Whitespace-only text in the data is kept, so the stylesheet sees the same text nodes as
        // the source.
        parser.setPreserveWhitespace(true);
        try
        {
            parser.parse(modelData);
            xmlDoc = parser.getDocument();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // prepare the processor
        XSLProcessor processor = new XSLProcessor();
        // No XSLT version is set here, unlike the XSLT 2.0 overloads, so the processor's default
        // applies.
        XSLStylesheet xsl = null;
        XMLDocumentFragment result = null;
        try
        {
            xsl = processor.newXSLStylesheet(xslDoc);
            result = processor.processXSL(xsl, xmlDoc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Parse the data stream into a DOM document. 
     * @param dataSource
     * @return the parsed document, or null on failure
     */
    public static XMLDocument makeDataDOM(InputStream dataSource)
    {
        XMLDocument xmlDoc = null;
        DOMParser parser = new DOMParser();

        try
        {
            parser.parse(dataSource);
            xmlDoc = parser.getDocument();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return xmlDoc;
    }

    /**
     * Parses a data file, keeping its whitespace.
     */
    private static XMLDocument parseDataFile(String dataFile)
        throws XMLParseException, SAXException, IOException
    {
        DOMParser parser = new DOMParser();
        parser.setPreserveWhitespace(true);
        InputStream src = new FileInputStream(dataFile);
        try
        {
            parser.parse(src);
        }
        finally
        {
            src.close();
        }
        return parser.getDocument();
    }

    /**
     * Transform the xml XSLT and data. 
     * @param xslDoc
     * @param dataFile
     * @return
     */
    public static XMLDocumentFragment transform(XMLDocument xslDoc,
                                                String dataFile)
    {
        XMLDocument xmlDoc = null;
        try
        {
            xmlDoc = parseDataFile(dataFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // prepare the processor
        XSLProcessor processor = new XSLProcessor();
        XSLStylesheet xsl = null;
        try
        {
            // Both documents are printed to standard output on every call before the
            // transformation runs.
            processor.setXSLTVersion(XSLProcessor.XSLT20);
            xsl = processor.newXSLStylesheet(xslDoc);
            xmlDoc.print(System.out);
            xslDoc.print(System.out);
            return processor.processXSL(xsl, xmlDoc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Transform xml XSLT and data. 
     * @param xslFile
     * @param dataFile
     * @return
     */
    public static XMLDocumentFragment transform(String xslFile, String dataFile)
    {

        // get the xsl stylesheet
        XMLDocumentFragment docF = null;
        XMLDocument xslDoc = null;
        DOMParser parser = new DOMParser();
        parser.setPreserveWhitespace(true);
        try
        {
            URL xslURL = new URL("file:///" + xslFile);
            parser.parse(xslURL);
            xslDoc = parser.getDocument();
            // prepare the processor
            XSLProcessor processor = new XSLProcessor();
            // The base URL lets relative imports and includes in the stylesheet resolve against
            // its own location.
            processor.setBaseURL(xslURL);
            // The stylesheet is compiled with this base URL and applied to the data below.
            processor.setXSLTVersion(XSLProcessor.XSLT20);
            XSLStylesheet xsl = processor.newXSLStylesheet(xslDoc);

            xslDoc.print(System.out);
            XMLDocument xmlDoc = parseDataFile(dataFile);
            xmlDoc.print(System.out);
            docF = processor.processXSL(xsl, xmlDoc);
        }

        catch (XMLParseException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (XSLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return docF;
    }

    /**
     * Apply the format mask and locale of the context to the numeric cells.
     */
    public static boolean applyValueFormatting(XMLDocumentFragment docFragment,
                                               XslModelContext ctx)
    {
        // Formatting runs only when both a locale and a non-empty mask are set; otherwise false is
        // returned and nothing changes.
        Locale loc = ctx.getLocale();
        String mask = ctx.getFormatMask();
        boolean bSuccess = false;
        if (loc != null && mask != null && mask.length() > 0)
        {
            NodeList divList = docFragment.getElementsByTagName("td");
            if (divList == null)
                return false;
            int len = divList.getLength();
            XMLElement td;
            String cl;
            String txt = "";
            for (int j = 0; j < len; j++)
            {
                td = (XMLElement) divList.item(j);
                cl = td.getAttribute("class");
                // Only cells whose class starts with "M" are formatted; all other cells are left
                // as they are.
                if (cl != null && cl.startsWith("M"))
                {
                    try
                    {
                        XMLElement div =
                            (XMLElement) td.getChildrenByTagName("div").item(0);
                        txt = div.getTextContent();
                        if (txt != null)
                        {
                            // Example: text "1234.5" with mask "#,##0.00" and Locale.GERMANY
                            // becomes "1.234,50". Leading and trailing whitespace is accepted by
                            // parseDouble.
                            double val = Double.parseDouble(txt);
                            DecimalFormat nf =
                                (DecimalFormat) DecimalFormat.getInstance(loc);
                            nf.applyPattern(mask);
                            String v = nf.format(val);
                            div.setTextContent(v);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // Cells whose text is not a number keep their text unchanged.
                        sLog.finer("non number type: " + txt);
                    }
                }
            }
            // True means the formatting pass ran, even if no cell matched or parsed.
            bSuccess = true;
        }
        return bSuccess;
    }

}
