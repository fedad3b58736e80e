/*
 * Checks the translatable strings of an XLIFF document against a fixed list of wording rules and
 * drops the trans-units that fail. A document is parsed into mXliffDoc by a constructor, setXliff
 * or checkXliff(String). checkXliff() then runs checkTranslatedString on each unit's first source
 * text, removes the failing units from the DOM and checks the product-version attribute of the
 * first file element. A rule message is recorded only when the rule's category is "true" in mProp,
 * which initConfig fills with CATEGORY1 to CATEGORY4 unless setConfig has set it first. Messages
 * pile up across calls until clearErrorMessage, and getErrorMessage joins them.
 */
package oracle.xdo.common.xliff.checker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.PropertyManager;
import oracle.xdo.template.RTFProcessor;
import oracle.xdo.template.rtf.XSLFOConstants;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements both constant interfaces so the error codes, errorTable and categoryTable can be used
 * unqualified.
 */
public class CommonXliffChecker implements XliffCheckerConstants,XSLFOConstants {
    private static final String XLIFF_TRANSUNIT = "trans-unit";
    private static final String XLIFF_SOURCE = "source";
    
    /**
     * Only the file-path methods open this stream, and each closes it through
     * closeXliffInputStream in its finally block.
     */
    private InputStream mXliffInputStream = null;
    private String mXliffFile = "";
    private Properties mProp = null;
    /**
     * Parsed document that checkXliff() reads and edits in place; if it was never set, that call
     * fails with XDOException.
     */
    private XMLDocument mXliffDoc = null;
    /**
     * Code of the most recent check; after checkXliff() it holds the last unit's result or the
     * missing-header code.
     */
    private int mErrorCode = 0;
    /**
     * Messages from checkTranslatedString and the header check; nothing clears them automatically,
     * so repeated checks append.
     */
    private Vector mErrorMessage = new Vector(1);
    private String mErrorMessages = "";
    
    public CommonXliffChecker() {
        initConfig();
    }
    
    /**
     * Parses first and configures after; mProp is still null here, so initConfig always installs
     * the defaults.
     */
    public CommonXliffChecker(FileInputStream xliffStream) throws XDOException {
        setXliff(xliffStream);
        initConfig();
    }
    
    public CommonXliffChecker(String xliffFile) throws XDOException {
        setXliff(xliffFile);
        initConfig();
    }
    
    /**
     * The field is assigned only after a successful parse, so on failure the previous document
     * stays in place and the error is logged and rethrown wrapped.
     */
    public final void setXliff(InputStream xliffStream) throws XDOException {
        try {
            this.mXliffDoc = getXMLDocumentFromStream(xliffStream);
        }
        catch(Exception e) {
            Logger.log(e.getMessage(),4);
            throw new XDOException(e);
        }
    }
    
    /**
     * Records the path, parses the file and closes the stream even when parsing fails.
     */
    public final void setXliff(String xliffFile) throws XDOException  {
        try {
            this.mXliffFile = xliffFile;
            this.mXliffInputStream = new FileInputStream(xliffFile);
            this.mXliffDoc = getXMLDocumentFromStream(mXliffInputStream);
        }
        catch (Exception e) {
            Logger.log(e.getMessage(),4);
            throw new XDOException(e);
        }
        finally {
            closeXliffInputStream();
        }
    }

    /**
     * A null argument is ignored and the current properties are kept.
     */
    public final void setConfig(Properties prop) {
        if(prop != null) {
            this.mProp = prop;
        }
    }
    
    /**
     * Replaces the current properties with those PropertyManager loads from the file, rather than
     * merging them.
     */
    public final void setConfig(String configfile) {
        mProp = new PropertyManager(configfile).getRuntimeProperties();
    }
    
    /**
     * Installs the four default categories only when no properties exist yet, so it never
     * overrides an earlier setConfig.
     */
    private final void initConfig() {
        if(this.mProp == null ) {
            this.mProp = new Properties();
            this.mProp.setProperty("CATEGORY1","true");
            this.mProp.setProperty("CATEGORY2","true");
            this.mProp.setProperty("CATEGORY3","true");
            this.mProp.setProperty("CATEGORY4","true");
        }
    }
    
    /**
     * Any parse error is logged and rethrown as an XDOException that carries only the message
     * text.
     */
    private final XMLDocument getXMLDocumentFromStream(InputStream is) throws XDOException {
        XMLDocument doc = new XMLDocument();
        try {
            DOMParser parser = new DOMParser();
            parser.parse(is);
            doc = (XMLDocument)parser.getDocument();
            
        }catch(Exception e ){
            Logger.log(e.getMessage(),5);
            throw new XDOException(e.getMessage());
        }
        return (XMLDocument)doc;
    }
    
    /**
     * Close failures are printed and swallowed so they cannot hide the result of the parse.
     */
    private final void closeXliffInputStream() {
        try {
            if( mXliffInputStream != null )
                mXliffInputStream.close();
        }
        catch( Exception e1 ) {
            e1.printStackTrace();
        }
    }

    /**
     * Loads the file, runs checkXliff() and writes the pruned document beside it. The output name
     * drops everything from the first ".xlf" on, e.g. "a/b.xlf.bak" becomes "a/b_updated.xlf". A
     * path without ".xlf" makes substring throw after the check has run, and nothing is written.
     */
    public final void checkXliff(String xliffFile) throws XDOException {
        try {
            mXliffInputStream = new FileInputStream(xliffFile);
            mXliffDoc = getXMLDocumentFromStream(mXliffInputStream);
            checkXliff();
            String validatedXliffFile = xliffFile.substring(0,xliffFile.indexOf(".xlf")) +
                                         "_updated" +
                                         ".xlf";
            FileOutputStream out = new FileOutputStream(validatedXliffFile);
            try {
                mXliffDoc.print(out);
            }
            finally {
                // Closing in finally releases the output file even if print fails.
                out.close();
            }
        }
        catch(Exception e) {
            Logger.log(e.getMessage(),4);
            throw new XDOException(e);
        }
        finally {
            closeXliffInputStream();
        }
    }
        
    /**
     * Each trans-unit is judged only by the text of its first source element; a unit with no
     * source element makes the whole check fail with XDOException.
     */
    public final void checkXliff() throws XDOException {
        try {
            Element root = mXliffDoc.getDocumentElement();
            Element parent = root;
            NodeList transunits = root.getElementsByTagName(XLIFF_TRANSUNIT);
            if (transunits != null) {
                Vector invalidUnits = new Vector();
                for (int i=0; i < transunits.getLength(); i++) {
                    Element unit = (Element) transunits.item(i);
                    Element  source = (Element)unit.getElementsByTagName(XLIFF_SOURCE).item(0);
                    String text = source.getTextContent();
                    // This is overwritten for each unit, so only the last unit's code survives the
                    // loop.
                    mErrorCode = checkTranslatedString(text);
                    if(mErrorCode !=0) {
                        // removed after the loop so the node list is not changed while iterating
                        invalidUnits.addElement(unit);
                    }
                }
                for (int i=0; i < invalidUnits.size(); i++) {
                    Element unit = (Element) invalidUnits.elementAt(i);
                    // Each unit is removed from its own parent, which need not be the root.
                    parent = (Element)unit.getParentNode();
                    parent.removeChild(unit);
                }
            }
        
            //check header to see if it's generated from ARCS
            Element fileElement = (Element)root.getElementsByTagName("file").item(0);
            // Unlike the string rules, this header check records its ERROR without looking at the
            // category settings, and it also sets mErrorCode.
            if(!fileElement.getAttribute("product-version").startsWith("$Header")){
                mErrorCode = ERRORCODE_NOARCSHEADER;
                String errorMsg = errorTable.get(mErrorCode).toString();
                errorMsg = "ERROR [" + errorMsg + "]"+ "\n";
                Logger.log(errorMsg,1);
                if(mErrorCode !=0)
                    mErrorMessage.addElement(errorMsg);
            }            
        } catch (Exception e) {
            Logger.log(e.getMessage(), 4);
            throw new XDOException(e.getMessage());
        }
    }


    /*
     * check a translatable string against the rules and return the error code,
     * recording a message if the rule's category is enabled
     */
     public final int checkTranslatedString(String text) throws XDOException{
        int errcode = 0;        
        // A null string returns before the try, so the finally block does not run and no message
        // is recorded.
        if (text ==null) return ERRORCODE_INVALIDSTRING; 
        // Rules are tried in order and the first match decides the code, e.g. " ABC" reports a
        // preceding space (12) rather than uppercase-only (18).
        try {
            if (text.length() == 0){
                errcode = ERRORCODE_INVALIDSTRING;
            }else if (text.getBytes("UTF-8").length > 800){ // length is number of bytes
                errcode = ERRORCODE_TEXTTOOLONG;
            }else if (text.startsWith(" ")){
                errcode = ERRORCODE_PRECEDSPACE;
            }else if (text.endsWith(" ")){
                errcode = ERRORCODE_TAILINGSPACE;
            }else if (text.indexOf("   ")>0) {
                errcode = ERRORCODE_EXTRASPACE;
            }else if (text.length()==1){
                errcode = ERRORCODE_SINGLECHAR;
            }else if (isConcatWithFormfield(text)){
                errcode = ERRORCODE_CONCATFORM;
            }else if (isUpperCaseOnly(text)){
                errcode = ERRORCODE_UPPERCASEONLY;
            }else if (!isStartWithLetter(text)){
                errcode = ERRORCODE_NONELETTERSTART;    
            }else if (containsOnlyNumber(text)){
                errcode = ERRORCODE_ONLYNUMBERS;
            }else if (!noATOZChar(text)){
               errcode = ERRORCODE_NOATOZCHAR; 
            }else if (underscoreNoSpace(text)){
               errcode = ERRORCODE_UNDERSCORE_NOSPACE;                 
            }                           
        } catch(Exception e) {
            Logger.log(e.getMessage(), 5);
            throw new XDOException(e.getMessage());
        }finally {
            // Runs after a pass, a rule failure or an exception; with code 0 nothing is added.
            String errorMsg = errorTable.get(errcode).toString();
            if (errcode != 0) {
                 String msghead = "ERROR ";
                // CATEGORY4 rules are reported as warnings, e.g. "ABC" yields code 18, category
                // CATEGORY4 and a message starting "WARNING [".
                if (categoryTable.get(errcode).toString().
                    equalsIgnoreCase("CATEGORY4")) {
                    msghead = "WARNING ";
                }
                String category = categoryTable.get(errcode).toString();
                // If the category is missing from mProp or set to anything but "true", the code is
                // still returned but no message is recorded.
                if( mProp.getProperty(category) != null &&
                    mProp.getProperty(category).equalsIgnoreCase("true") ) {
                    errorMsg = msghead + "[" + errorMsg + "]" + " occured at Translated String [" + text + "]" +"\n";
                    mErrorMessage.addElement(errorMsg);
                }

            }
        }       
        return errcode;        
     }
    
    public final int getErrorCode() {
        return mErrorCode;
    }
    public final String getErrorMessage() {
        // Each stored message already ends with a newline, so another one here leaves a blank line
        // between entries; when none is stored the result is "SUCCESS".
        if (mErrorMessage.size() >= 1) {
            mErrorMessages = "";
            for (int i=0; i < mErrorMessage.size();i++) {
                mErrorMessages = mErrorMessages +
                                 mErrorMessage.elementAt(i).toString() + "\n";
            }
        } else {
            mErrorMessages = DEFAULT_ERROR_MESSAGE;
        }
        return mErrorMessages;
    }
    
    public final void clearErrorMessage() {
        // Resets only the messages; mErrorCode keeps its last value.
        mErrorMessage.removeAllElements();
        mErrorMessages = "";
    }
    
    /*
     * check whether a form field "<?" directly follows a letter
     * return true if the character before the form field is a-z or A-Z
     * otherwise return false
     */
     private final boolean isConcatWithFormfield (String text) {
        boolean status = false;
        // Only the first "<?" is examined, and one at index 0 is ignored; "Total<?x?>" is true
        // because 'l' comes before it, while "Total <?x?>" is false.
        int startpos = text.indexOf("<?");
        if (startpos > 0) {
            String str = text.substring(0,startpos);
            int codePoint = str.codePointAt(str.length()-1);
           // 65–90 and 97–122 are the ASCII ranges A–Z and a–z.
           if ((codePoint <=90)&&(codePoint >=65) ||
                (codePoint <=122)&& (codePoint >=97)) {
               status =true;
           }else {
               status = false;
           }
        }        
        return status;
     }
    
    private final boolean isUpperCaseOnly(String str){
        boolean uppercaseonly = false;
        int count = 0;
        if ( str!=null ) {
            // Counts ASCII capitals position by position; the result is true only when every
            // position is A–Z, so "ABC" is true but "AB C" is false because the space is not
            // counted.
            for (int i =0; i < str.length();i++){
                int code = str.codePointAt(i);           
                if ((code<=90)&&(code >=65)){
                    count++;
                }
            }
        }
        if (count == str.length()){
            uppercaseonly =true;        
        }
        return uppercaseonly;    
    }
    
    private final boolean isStartWithLetter(String str){
        boolean startWithLetter = true;
        // Only the first character is tested; the caller has already rejected empty strings, so
        // index 0 is in range.
        int codePoint = str.codePointAt(0);
        if (((codePoint <=90)&&(codePoint >=65)) || 
            ((codePoint <=122)&& (codePoint >=97))) {
            startWithLetter =true;
        } else {
            startWithLetter = false;
        }
        return startWithLetter;
    }
    //contains only a number but no any alphabet charactor   
    private final boolean containsOnlyNumber(String str){ 
        boolean onlyNumber = true;
        // Character.isDigit also accepts non-ASCII digits; the loop stops at the first non-digit.
        for (int i = 0; i < str.length();i++){      
            if (!Character.isDigit(str.charAt(i))){
                onlyNumber = false;
                break;
            }
        }
        return onlyNumber;
    }
    //true if it contains an a-z or A-Z character
    private final boolean noATOZChar(String str){
        boolean hasATOZChar = false;    
        // Stops at the first ASCII letter found.
        for (int i =0; i<str.length();i++ ) {
            int codePoint = str.codePointAt(i);
            if (((codePoint <=90)&&(codePoint >=65)) || 
                ((codePoint <=122)&& (codePoint >=97))) {
                hasATOZChar =true;
                break;
            }
        }
        return hasATOZChar;
    }   
    private final boolean underscoreNoSpace(String str) {
        boolean flag = false;
        // True for words joined only by underscores, e.g. "first_name"; any space, as in
        // "first_name here", makes it false.
        if (!str.contains(" ")&&str.contains("_")){
            flag = true;
        }
        return flag;        
    }
    /**
     * Demo that generates an XLIFF file from an RTF template, checks it first by path and then
     * through the constructor, and then checks the string "123". "123" passes every earlier rule
     * but fails isStartWithLetter, so it yields code 19 in CATEGORY4 and is recorded as a WARNING
     * because the config enables CATEGORY4.
     */
    public final static void main(String args[]) {      
        String str = "123";   
        String testdir = "C:\\test\\bug_fix\\rtf\\ER\\ER9753370\\";        
        String rtf = testdir+"template_test.rtf";
        String xliff = testdir+"xliff11g.xlf";
        String xsl = testdir+"xsl_11g.xsl";
        String msg = "";
        Properties config = new Properties();
        config.setProperty("CATEGORY1","true");
        config.setProperty("CATEGORY4","true");
        try{
            RTFProcessor p = new RTFProcessor(rtf);
            p.setXLIFFOutput(xliff);
            p.setOutput(xsl);
            p.setExtractXLIFF(true);
            p.process();
            
        CommonXliffChecker  checker = new CommonXliffChecker();
        checker.setConfig(config);
        checker.checkXliff(xliff);
        msg = checker.getErrorMessage();
        System.out.println("check xliff file, error msg= \n" + msg);
        
        CommonXliffChecker  checker1 = new CommonXliffChecker(xliff);
        checker1.setConfig(config);
        checker1.checkXliff();
        msg = checker1.getErrorMessage();
        System.out.println("check xliff file, error msg= \n" + msg);
        
                
       
        // Clears the first checker's messages so the string check prints on its own.
        checker.clearErrorMessage();
        checker.setConfig(config);
        checker.checkTranslatedString(str);
        msg = checker.getErrorMessage();
        System.out.println("check Translate string ,error msg= \n" + msg);   
        }catch(Exception e){
            e.printStackTrace();
        }
         System.out.println("done");             
     }
     
   
     
}
