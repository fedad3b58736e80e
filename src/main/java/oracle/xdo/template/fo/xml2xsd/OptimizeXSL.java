/*
 * Rewrites the XPath expressions in an XSL template so they fit the data model built from a sample
 * XML file. main turns an RTF template into XSL when needed, and optimizeFromFile builds the
 * DataModel, writes its XPath listing, loads the XSL as a DOM, runs optimize and prints the
 * changed DOM. optimize walks the tree through optimizeNode, which looks up each tag in a
 * reflection table and calls the matching public do<Element> handler. Each handler parses an
 * attribute with the shared XPathPaserCompiler against the current XSLContext and writes the
 * result back. for-each, for-each-group and template handlers return a new context for their
 * children, while mLevelCount and mLog only serve the debug log.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.template.RTFProcessor;
import oracle.xdo.template.rtf.xpath2.ParseException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p/>
 * Rewrites the XPath expressions of an XSL template against the data model
 * of an xml data file.
 */
public class OptimizeXSL {
    /**
     * Base URL for the XSL DOM parser, built from the working directory; loadXSLAsXMLDocument sets
     * it before each parse.
     */
    private static final URL BaseURL = Utils.fileNameToURL(".");
    /**
     * Unprefixed XSL element names that get handlers. Each one needs a public method named as
     * getMethod derives it. This array must stay declared before sXSLElmTable, because that
     * table's static initializer reads it and would see null if the order were swapped.
     */
    private static final String[] sXSLElements =
            {
                    "for-each",
                    "for-each-group",
                    "value-of",
                    "copy-of",
                    "variable",
                    "template",
                    "call-template",
                    "if",
                    "when"
            };


    // Maps "xsl:<element>" to the matching do<Element> handler method.
    private static final Hashtable sXSLElmTable = createXSLElememntTable();


    /**
     * Starting context with no parent and no items, passed to every top-level node by optimize.
     */
    private XSLContext mRootContext;
    private XPathPaserCompiler mXPathParser;
    private DataModel mModel;
    /**
     * Depth of nested handled XSL elements during the walk; space() turns it into log indentation.
     */
    private int mLevelCount = 0;
    /**
     * Stays null unless optimizeFromFile opens a log file, and every logging path checks for null
     * first.
     */
    private PrintWriter mLog = null;



    public OptimizeXSL(DataModel model) {
        ItemData[] rootItems = new ItemData[0];

        // Top-level nodes start with an empty item set; a template handler later replaces it with
        // items from the model.
        this.mRootContext = new XSLContext(null, rootItems, 1);
        this.mXPathParser = new XPathPaserCompiler(model);
        this.mModel = model;
    }


    /**
     * Builds the handler name by prefixing "do" and upper-casing the first letter and each letter
     * after a hyphen, dropping the hyphens, so "for-each-group" gives "doForEachGroup" and
     * "value-of" gives "doValueOf". Class.getMethod finds only public methods, which is why every
     * handler is public. On failure it prints the trace and returns null.
     */
    private static Method getMethod(String xslName) {
        Method med = null;
        StringBuffer sb = new StringBuffer(xslName.length());
        sb.append("do");
        boolean upper = true;
        for (int i = 0; i < xslName.length(); i++) {
            char ch = xslName.charAt(i);
            if (ch == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        String methodName = sb.toString();

        Class[] params = {Element.class, XSLContext.class};
        try {
            med = OptimizeXSL.class.getMethod(methodName, params);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }


        return med;

    }

    private static Hashtable createXSLElememntTable() {
        // Capacity is about twice the entry count, which keeps the table's load low.
        Hashtable tbl = new Hashtable(sXSLElements.length * 2 + 1);
        for (int i = 0; i < sXSLElements.length; i++) {
            // Hashtable rejects null values, so a handler name with no matching method makes put
            // throw, and class initialization fails.
            tbl.put("xsl:" + sXSLElements[i], getMethod(sXSLElements[i]));
        }
        return tbl;
    }

    /**
     * Returns null when parsing fails, with the trace printed. Whitespace is preserved so the
     * rewritten document keeps the template's text nodes when printed.
     */
    public static XMLDocument loadXSLAsXMLDocument(InputStream is) {
        XMLDocument doc = null;
        DOMParser parser = new DOMParser();
        try {
            parser.setBaseURL(BaseURL);
            parser.setPreserveWhitespace(true);
            parser.parse(is);

            doc = parser.getDocument();
        } catch (XMLParseException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return doc;
    }


    /**
     * Visits each direct child of the document with the root context and logs the elapsed time in
     * milliseconds.
     */
    public void optimize(Document doc) {
        long time1 = System.currentTimeMillis();
        NodeList nodes = doc.getChildNodes();
        int n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            optimizeNode(nodes.item(i), this.mRootContext);
        }
        long time2 = System.currentTimeMillis();
        Logger.log(this, "Time optimizing XSL is : " + String.valueOf(time2 - time1) + " msecs", 2);
    }


    /**
     * Recurses through element nodes only, so text, comments and other node types are skipped. A
     * handler's returned context applies to the element's children, and a null return, including
     * after a caught reflection error, lets the children inherit the parent context. Lookup is by
     * the literal tag name, so only elements written with the "xsl:" prefix are handled.
     * mLevelCount rises only for handled elements and falls after their children, which keeps log
     * indentation balanced.
     */
    private void optimizeNode(Node node, XSLContext context) {
        int ntype = node.getNodeType();
        XSLContext childContext = null;


        if (ntype == Node.ELEMENT_NODE) {
            Element elem = (Element) node;
            String tagName = elem.getTagName();
            Method method = (Method) sXSLElmTable.get(tagName);


            if (method != null) {
                this.mLevelCount++;

                Object[] params = {elem, context};
                try {
                    childContext = (XSLContext) method.invoke(this, params);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }


            NodeList nodes = elem.getChildNodes();

            if (childContext == null) {
                childContext = context;
            }

            int n = nodes.getLength();
            for (int i = 0; i < n; i++) {
                optimizeNode(nodes.item(i), childContext);
            }

            if (method != null) {
                this.mLevelCount--;
            }
        }
    }


    private static final String sSpace = "                                                                                                                 ";

    /**
     * Returns mLevelCount spaces, capped at the length of sSpace.
     */
    private String space() {
        if (this.mLevelCount < sSpace.length()) {
            return sSpace.substring(0, this.mLevelCount);
        }

        return sSpace;
    }

    private void logPrintln(String s) {
        if (this.mLog != null) {

            this.mLog.println(s);
        }
    }

    /**
     * True for strings wrapped as "(...)[1]"; null gives false.
     */
    private boolean strHasUnity(String s) {
        if (s == null) {

            return false;
        }

        return s.startsWith("(") && s.endsWith(")[1]");
    }

    private String strUnityRemove(String s) {
        String result = s;

        if (strHasUnity(s)) {
            // Drops the leading "(" and the trailing ")[1]": "(a/b)[1]" has length 8, so
            // substring(1, 4) gives "a/b".
            result = s.substring(1, s.length() - 4);
        }

        return result;
    }


    /**
     * Writes the old and new expression with the current context item, which is shown as "/" for
     * the root, its QName otherwise, or "<NULL>" when there is none. Unchanged expressions are
     * logged only when alwaysPrint is set. The "(...)[1]" wrapper is stripped only when both
     * strings have it, so a difference in the wrapper itself still shows.
     */
    private void debugPrint(String statement, String oldVal, String newVal, XSLContext context, boolean alwaysPrint) {
        if (this.mLog == null) {
            return;
        }

        String prefix = space() + statement;

        ItemData item = context.getCurrentItem();
        String curr = null;
        if (item != null) {


            curr = item.isRoot() ? "/" : item.getQName();
        } else {
            curr = "<NULL>";
        }

        if (!oldVal.equals(newVal) || alwaysPrint) {
            // Simplify output

            if (strHasUnity(oldVal) && strHasUnity(newVal)) {
                oldVal = strUnityRemove(oldVal);
                newVal = strUnityRemove(newVal);
            }

            logPrintln(prefix + ": old='" + oldVal + "' Ctx '" + curr + "'.");
            logPrintln(prefix + ": new='" + newVal + "'");
            logPrintln("");
        }
    }


    /**
     * Resolves the select expression to model items, which become the context for the loop body.
     * The select attribute is logged but not written back. A parse error or null result leaves the
     * body with an empty item set.
     */
    public XSLContext doForEach(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("select");


        CompilerObj result;
        ItemData[] items = null;
        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {
                items = result.getItemData(true);
                // Always output for for-each
                debugPrint("for-each", selectAttr, result.toString(), context, true);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (items == null) {
            items = new ItemData[0];
        }
        XSLContext grpContext = new XSLContext(context, items, 2);

        return grpContext;
    }

    /**
     * Builds the group context from the select items the same way as doForEach. group-by is then
     * parsed relative to that new context, not the outer one, and written back.
     */
    public XSLContext doForEachGroup(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("select");

        CompilerObj result;
        ItemData[] items = null;
        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {
                items = result.getItemData(true);

                // Always output for for-each-group
                debugPrint("for-each-group", selectAttr, result.toString(), context, true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (items == null) {
            items = new ItemData[0];
        }
        XSLContext grpContext = new XSLContext(context, items, 4);

        // Parse the group-by only if items were found for the for-each-group.
        if (items.length > 0) {
            String grpByAttr = elem.getAttribute("group-by");

            try {
                result = this.mXPathParser.parse(grpByAttr, grpContext);
                if (result != null) {
                    debugPrint("group-by", grpByAttr, result.toString(), grpContext, true);
                    elem.setAttribute("group-by", result.toString());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return grpContext;
    }

    /**
     * Rewrites select in place and returns null, so children keep the caller's context; a parse
     * error leaves the attribute unchanged.
     */
    public XSLContext doValueOf(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("select");

        CompilerObj result;
        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {

                debugPrint("value-of", selectAttr, result.toString(), context, false);

                elem.setAttribute("select", result.toString());

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same pattern as doValueOf, applied to the test attribute.
     */
    public XSLContext doIf(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("test");
        CompilerObj result;


        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {

                debugPrint("if", selectAttr, result.toString(), context, false);

                elem.setAttribute("test", result.toString());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as doIf, for xsl:when.
     */
    public XSLContext doWhen(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("test");
        CompilerObj result;


        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {

                debugPrint("when", selectAttr, result.toString(), context, false);

                elem.setAttribute("test", result.toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same as doValueOf, for xsl:copy-of.
     */
    public XSLContext doCopyOf(Element elem, XSLContext context) {
        String selectAttr = elem.getAttribute("select");
        CompilerObj result;


        try {
            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {

                debugPrint("copy-of", selectAttr, result.toString(), context, false);

                elem.setAttribute("select", result.toString());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * No rewrite. Children of the variable are still walked by optimizeNode with the unchanged
     * context.
     */
    public XSLContext doVariable(Element elem, XSLContext context) {
        return null;
    }

    /**
     * No rewrite. Any child elements are still visited with the caller's context.
     */
    public XSLContext doCallTemplate(Element elem, XSLContext context) {


        return null;
    }


    /**
     * Chooses the items a template body is resolved against. match "/" gives the model root, and
     * any other pattern is searched in the model from the root, falling back to the root when
     * nothing matches. The parent context is dropped in every case, so template bodies never
     * resolve through the enclosing context.
     */
    public XSLContext doTemplate(Element elem, XSLContext context) {

        String selectAttr = elem.getAttribute("match");

        logPrintln("doTemplate: match='" + selectAttr + "'");

        ItemData[] rootItems = new ItemData[0];


        if ("/".equals(selectAttr)) {
            rootItems = new ItemData[]{this.mModel.getRootItem()};

            context = null;   // Don't need the parent context
        } else {
            XDOVector arr = new XDOVector();
            this.mModel.getRootItem().search(selectAttr, true, arr);

            if (arr.size() > 0) {

                rootItems = (ItemData[]) (ItemData[]) arr.toArray(new ItemData[arr.size()]);
            } else {

                rootItems = new ItemData[]{this.mModel.getRootItem()};
            }

            context = null;   // Don't need the parent context
        }


        return new XSLContext(context, rootItems, 1);
    }


    private void run1(String selectAttr, String contextXPath) {
        CompilerObj result;


        try {
            XDOVector arr = new XDOVector();
            this.mModel.getRootItem().search(contextXPath, true, arr);

            ItemData[] cItems = (ItemData[]) (ItemData[]) arr.toArray(new ItemData[arr.size()]);


            if (cItems.length == 0) {
                // Add in the root "/" node
                cItems = new ItemData[1];
                cItems[0] = this.mModel.getRootItem();
            }

            XSLContext context = new XSLContext(null, cItems, 1);

            result = this.mXPathParser.parse(selectAttr, context);
            if (result != null) {
                debugPrint("value-of", selectAttr, result.toString(), context, false);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Output, XPath listing and log file names are built by adding suffixes to the input's base
     * name from Utils.getBasename. The order matters: the data model must exist before the
     * optimizer and parser are built, and the log must be attached to the parser before optimize
     * so both write to one file. Missing items are appended only after optimization, and the log
     * is closed last.
     */
    public static void optimizeFromFile(String xslInFileName, String xmlFileName) {
        long t1 = System.currentTimeMillis();

        String xslOutFileName = Utils.getBasename(xslInFileName, false) + "_opt.xsl";
        String xpathName = Utils.getBasename(xslInFileName, false) + "_info.txt";
        String logFileName = Utils.getBasename(xslInFileName, false) + "_opt.txt";


        URL xmlFileUrl = Utils.fileNameToURL(xmlFileName);


        DocumentParser docParser = new DocumentParser();
        docParser.parse(new InputSource(xmlFileUrl.toString()), null);
        DataModel dmodel = docParser.getDataModel();

        try {
            File xpathFile = new File(xpathName);
            // Writes every XPath the data model knows, for reference next to the rewritten
            // template.
            PrintStream ps = new PrintStream(xpathFile);
            dmodel.printXPath(ps);
            ps.close();

        } catch (Exception ex) {

            ex.printStackTrace();
        }


        OptimizeXSL oxsl = new OptimizeXSL(dmodel);
        try {

            // PrintWriter(String) throws FileNotFoundException, an IOException, on failure, and
            // logging is then turned off instead of stopping the run.
            oxsl.mLog = new PrintWriter(logFileName);
            oxsl.mXPathParser.setLog(oxsl.mLog);
        } catch (IOException e) {
            oxsl.mLog = null;
        }



        try {

            FileInputStream xslIS = new FileInputStream(xslInFileName);
            XMLDocument doc = loadXSLAsXMLDocument(xslIS);
            xslIS.close();

            oxsl.optimize(doc);



            OutputStream xmlOS =
                    new BufferedOutputStream(new FileOutputStream(xslOutFileName));
            // The same DOM that optimize changed in place is printed, encoded as UTF-8.
            doc.print(xmlOS, "UTF-8");
            xmlOS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        long t2 = System.currentTimeMillis();

        // Converts milliseconds to seconds, so 2500 ms is logged as 2.5.
        String msg = MessageFormat.format("Total time is {0} secs",
                                          new Object[]{new Double((double) (t2 - t1) / 1000)});

        Logger.log(oxsl, msg, 2);

        if (oxsl.mLog != null) {
            // Lists the names the XPath parser collected as missing during optimize, but only when
            // a log is open.
            String[] missingItems = oxsl.mXPathParser.getMissingItems();
 
            if (missingItems.length > 0) {


                oxsl.mLog.println();
                oxsl.mLog.println("Missing nodes are: ");

                for (int mIdx = 0; mIdx < missingItems.length; mIdx++) {
                    oxsl.mLog.append("  ");
                    oxsl.mLog.append(missingItems[mIdx]);
                    oxsl.mLog.println();
                }
            }
            oxsl.mLog.close();
        }

    }

    private static void printUsage() {

        System.err.println("Usage: <rtf/xsl template> <xml data file>");
    }


    /**
     * Needs exactly two arguments. Extensions are compared case-insensitively: the first must end
     * in .rtf or .xsl and the second in .xml.
     */
    public static void main(String[] args) {
        if (args.length != 2) {


            printUsage();
            return;
        }

        String inFileName1 = args[0];
        String inFileName2 = args[1];
        String xslInFileName = null;

        // Level 2 is the same level at which the timing messages are logged.
        Logger.setLevel(2);

        if (inFileName1.toLowerCase().endsWith(".rtf")) {
            try {


                // The RTF is converted to an .xsl file named from its base name, and that file
                // becomes the input for optimization; a conversion error ends the run.
                xslInFileName = Utils.getBasename(inFileName1, false) + ".xsl";
                RTFProcessor rp = new RTFProcessor(inFileName1);

                rp.setOutput(xslInFileName);

                rp.process();
            } catch (Exception e) {

                e.printStackTrace();
                return;
            }
        } else if (inFileName1.toLowerCase().endsWith(".xsl")) {
            // Already an XSL template; use it as is.
            xslInFileName = inFileName1;
        } else {
            printUsage();
            System.err.println("Invalid first argument '" + inFileName1 + "'.  It must be an RTF/XSL template file.");
            return;
        }


        if (inFileName2.toLowerCase().endsWith(".xml")) {
            String xmlFileName = inFileName2;
            optimizeFromFile(xslInFileName, xmlFileName);

            System.out.println("Done processiing template '" + inFileName1 + "' with XML data '" + inFileName2 + "'.");
            return;
        }

        printUsage();
        System.err.println("Invalid second argument '" + inFileName2 + "'.  It must be an XML data file.");
    }
}
