/*
 * Defines the checker's error codes, their message texts and the category of each code. errorTable
 * maps a code to the text placed in brackets in a report. categoryTable maps a code to the
 * configuration key (CATEGORY1 to CATEGORY5) that must be "true" for the report to be recorded.
 * Codes are stored as auto-boxed Integer keys, so lookups work when they pass an int or an
 * Integer.
 */
package oracle.xdo.common.xliff.checker;

import java.util.Hashtable;

public interface XliffCheckerConstants {
    /**
     * 0 means no rule failed; the checker records a message only for non-zero codes.
     */
    public static final int ERRORCODE_SUCCESS = 0;
    public static final int ERRORCODE_FAILED = -1;
    public static final int ERRORCODE_ONLYNUMBERS = 7;
    public static final int ERRORCODE_NOATOZCHAR = 8;
    public static final int ERRORCODE_UNDERSCORE_NOSPACE = 9;
    public static final int ERRORCODE_FORMATCHANGE = 10;
    public static final int ERRORCODE_CONCATFORM = 11;
    public static final int ERRORCODE_PRECEDSPACE = 12;
    public static final int ERRORCODE_TAILINGSPACE = 13;
    public static final int ERRORCODE_EXTRASPACE = 14;
    public static final int ERRORCODE_SINGLECHAR = 15;       
    public static final int ERRORCODE_TEXTTOOLONG = 16;
    public static final int ERRORCODE_NOARCSHEADER = 17;
    public static final int ERRORCODE_UPPERCASEONLY = 18;
    public static final int ERRORCODE_NONELETTERSTART = 19;
    public static final int ERRORCODE_PRECEDUNDERSCORE = 20;
    public static final int ERRORCODE_TAILINGUNDERSCORE = 21;
    public static final int ERRORCODE_INVALIDSTRING = 21;
    
    /**
     * These texts appear inside the square brackets of each recorded message.
     */
    public static final String ERRORMSG_NOERROR="Translated text meets GSCC standard";
    public static final String ERRORMSG_CONCATFORM="translated text contains contantenated form";
    public static final String ERRORMSG_PRECEDSPACE="translated text contains preceding space";
    public static final String ERRORMSG_TAILINGSPACE="translated text contains tailing space";
    public static final String ERRORMSG_EXTRASPACE="translated text contains more than 3 consective spaces";
    public static final String ERRORMSG_SINGLECHAR="Translatable strings should contain more than one letter";
    public static final String ERRORMSG_TEXTTOOLONG="Translatable strings should not exceed 800 characters";
    public static final String ERRORMSG_NOARCSHEADER="Translatable template files should include an ARCS header section";
    public static final String ERRORMSG_UPPERCASEONLY="Translatable strings should not contain ONLY uppercase characters";
    public static final String ERRORMSG_NONELETTERSTART="Translatable strings should begin with a letter ";
    public static final String ERRORMSG_INVALIDSTRING="Translatable strings are empty or null";
    public static final String ERRORMSG_ONLYNUMBERS = "Translatable strings contains only  numbers";
    public static final String ERRORMSG_NOATOZCHAR = "Translatable strings contains no a-z character";
    public static final String ERRORMSG_UNDERSCORE_NOSPACE = "Translatable Strings contain underscores with zero spaces";
    public static final String ERRORMSG_PRECEDUNDERSCORE = "Translateble Strings contains preceding underscore";
    public static final String ERRORMSG_TAILINGNDERSCORE = "Translateble Strings contains tailing underscore";
   
    /**
     * Returned by getErrorMessage when no message has been recorded.
     */
    public static final String DEFAULT_ERROR_MESSAGE="SUCCESS";
    
    /**
     * Built once when the interface is initialised and shared by every implementing class.
     */
    public final static ERRORTABLE errorTable = new ERRORTABLE();
    public final static CATEGORYTABLE categoryTable = new CATEGORYTABLE();
    
    /**
     * Keys are the ERRORCODE values; FORMATCHANGE shares the concatenated-form text, and code 0
     * maps to the no-error text, which the checker looks up even when no rule fired.
     */
    final class ERRORTABLE extends Hashtable {
        public ERRORTABLE() {
            super.put(ERRORCODE_SUCCESS,ERRORMSG_NOERROR);            
            super.put(ERRORCODE_FORMATCHANGE,ERRORMSG_CONCATFORM);
            super.put(ERRORCODE_CONCATFORM,ERRORMSG_CONCATFORM);            
            super.put(ERRORCODE_PRECEDSPACE,ERRORMSG_PRECEDSPACE);
            super.put(ERRORCODE_TAILINGSPACE,ERRORMSG_TAILINGSPACE);
            super.put(ERRORCODE_EXTRASPACE,ERRORMSG_EXTRASPACE);            
            super.put(ERRORCODE_SINGLECHAR,ERRORMSG_SINGLECHAR);
            super.put(ERRORCODE_TEXTTOOLONG,ERRORMSG_TEXTTOOLONG);
            super.put(ERRORCODE_NOARCSHEADER,ERRORMSG_NOARCSHEADER);
            super.put(ERRORCODE_UPPERCASEONLY,ERRORMSG_UPPERCASEONLY);
            super.put(ERRORCODE_NONELETTERSTART,ERRORMSG_NONELETTERSTART);            
            super.put(ERRORCODE_INVALIDSTRING,ERRORMSG_INVALIDSTRING);
            super.put(ERRORCODE_ONLYNUMBERS,ERRORMSG_ONLYNUMBERS);
            super.put(ERRORCODE_NOATOZCHAR,ERRORMSG_NOATOZCHAR);
            super.put(ERRORCODE_UNDERSCORE_NOSPACE,ERRORMSG_UNDERSCORE_NOSPACE);
            super.put(ERRORCODE_PRECEDUNDERSCORE,ERRORMSG_PRECEDUNDERSCORE);
        }
    }
    /**
     * CATEGORY1 holds the content rules (digits only, no letters, underscores without spaces),
     * CATEGORY2 the spacing, length and form-field rules, CATEGORY3 the header rule and CATEGORY4
     * the casing and first-letter rules, which the checker reports as warnings. CATEGORY5 is not
     * among the defaults that initConfig enables. Code 0 has no entry here, and the checker reads
     * this table only for non-zero codes.
     */
    final class CATEGORYTABLE extends Hashtable {
        public CATEGORYTABLE() {
            super.put(ERRORCODE_ONLYNUMBERS,"CATEGORY1");
            super.put(ERRORCODE_NOATOZCHAR,"CATEGORY1");
            super.put(ERRORCODE_UNDERSCORE_NOSPACE,"CATEGORY1");
            super.put(ERRORCODE_FORMATCHANGE,"CATEGORY2");
            super.put(ERRORCODE_CONCATFORM,"CATEGORY2");
            super.put(ERRORCODE_PRECEDSPACE,"CATEGORY2");
            super.put(ERRORCODE_TAILINGSPACE,"CATEGORY2");
            super.put(ERRORCODE_EXTRASPACE,"CATEGORY2");
            super.put(ERRORCODE_SINGLECHAR,"CATEGORY2");
            super.put(ERRORCODE_TEXTTOOLONG,"CATEGORY2");
            super.put(ERRORCODE_NOARCSHEADER,"CATEGORY3");
            super.put(ERRORCODE_UPPERCASEONLY,"CATEGORY4");
            super.put(ERRORCODE_NONELETTERSTART,"CATEGORY4");
            super.put(ERRORCODE_PRECEDUNDERSCORE,"CATEGORY5");
            super.put(ERRORCODE_TAILINGUNDERSCORE,"CATEGORY5");
        }
    }
}
