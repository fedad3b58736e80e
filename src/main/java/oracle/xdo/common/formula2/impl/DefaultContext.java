/*
 * Supplies formula evaluation with a locale, a time zone, date and number formatting, an optional
 * run log and an optional JDBC connection. The constructor resolves the locale and zone once and
 * builds a calendar, a number formatter and two date formatters from them. formatDate uses the
 * default formatter unless the call passes a zone, and formatNumber builds a new formatter only
 * when the call passes a locale. The run log buffer exists only while logging is enabled, so the
 * print methods drop text when it is off. doPLSQL does nothing useful until setConnection has
 * supplied a connection, and main runs a fixed list of formulas through a parser with this
 * context.
 */
package oracle.xdo.common.formula2.impl;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import oracle.apps.fnd.i18n.common.text.DateFormatter;
import oracle.apps.fnd.i18n.common.text.NumberFormatter;
import oracle.apps.fnd.i18n.common.util.Calendar;
import oracle.xdo.XDOException;
import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPParserFactory;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.util.DateFormatUtil;

/** A default context holding the locale, time zone, formatters,
 *  run log and an optional database connection.
 */
public final class DefaultContext implements FPContext {
	// an internal default date format mask
	public static final String DEFAULT_DATE_FORMAT_MASK = "YYYY-MM-DD";


	/**
	 * mDateFormater is used when a call passes its own zone, and mDefDateFormater when it does
	 * not. mDefDateFormater uses mCalendar, and mDateFormater has its own calendar.
	 */
	private DateFormatter mDateFormater;
	private DateFormatter mDefDateFormater;
	private NumberFormatter mNumberFormatter; 
	/**
	 * Shared with mDefDateFormater, so both see the same calendar state for calls that pass no
	 * zone.
	 */
	private Calendar mCalendar;
	private TimeZone mTimeZone;
	private Locale mLocale = new Locale("en","US");
	
	/**
	 * Null means the run log is disabled; every log method checks this instead of a separate flag.
	 */
	private StringBuffer mRunLog;

    /**
     * Stays null until setConnection is called; doPLSQL checks it before every call.
     */
    private Connection mConnection;
    
	/////////////////////// CONSTRUCTOR //////////////////////////
	
	/** Creates a new context.
	 */
	public DefaultContext(String locale, String tz)
	{
		// A null locale falls back to en_US; any other text is resolved by LocaleUtil.
		if (locale != null) {
			mLocale = LocaleUtil.getLocale(locale);
		} else { 
			mLocale = new Locale("en","US");
		}
		
		if (tz != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelt zone
			// silently becomes GMT rather than failing.
			mTimeZone = TimeZone.getTimeZone(tz);
		} else {
			mTimeZone = TimeZone.getDefault();
		}

		// get a new calendar
		mCalendar = Calendar.getInstance(mTimeZone, mLocale);

		// get the default number formatter
		mNumberFormatter = NumberFormatter.getInstance(mLocale);
		
		// get the default date formatter
        mDateFormater = DateFormatter.getInstance(mTimeZone, mLocale);
        // Each formatter gets its own calendar instance, built for the context zone and locale.
        mDateFormater.setCalendar(Calendar.getInstance(mTimeZone, mLocale));

        // This formatter keeps the context zone for its whole life, because only mDateFormater has
        // its zone changed in formatDate.
        mDefDateFormater = DateFormatter.getInstance(mTimeZone, mLocale);
        mDefDateFormater.setCalendar(mCalendar);
	}

	// get the default locale
	public Locale getLocale() {
		return mLocale;
	}

	// get the default time zone
	public TimeZone getTimeZone(){
		return mTimeZone;
	}
	
	public final String formatDate(String dt, String mask, String tz){
	    // Parses XSD dateTime text such as "2008-04-16T03:36:34+00:00" in the chosen zone, then
	    // passes the caller's tz unchanged so the Date overload still picks its formatter by
	    // whether a zone was given.
	    TimeZone timeZone = (tz==null)?mTimeZone:TimeZone.getTimeZone(tz);
	    java.util.Calendar cal = DateFormatUtil.xsdStringToCalendar(dt, timeZone);
	    return  formatDate(cal.getTime(), mask, tz);
	}
	
    public final String formatDate(Date dt, String mask, String tz)
    {
        DateFormatter df = mDefDateFormater;
        // MIN_VALUE is the marker for "the mask is a pattern, not a style name"; it changes only
        // when the mask matches one of the nine names below.
        int s = Integer.MIN_VALUE;
        
        if (mask == null)
        {
            // A null mask is formatted as the pattern "YYYY-MM-DD" through the pattern branch.
            mask = DEFAULT_DATE_FORMAT_MASK;
        }
        else
        {
            mask = mask.trim();
            // The compare is case-insensitive after trimming, so " medium " maps to 11 just like
            // "MEDIUM"; an unknown name such as "DD-MON" is kept as a pattern.
            String m = mask.toUpperCase();
            if ("LONG".equals(m))
                s = 12;
            else if ("MEDIUM".equals(m))
                s = 11;
            else if ("SHORT".equals(m))
                s = 10;
            else if ("LONG_TIME".equals(m))
                s = 22;
            else if ("MEDIUM_TIME".equals(m))
                s = 21;
            else if ("SHORT_TIME".equals(m))
                s = 20;
            else if ("LONG_TIME_TZ".equals(m))
                s = 32;
            else if ("MEDIUM_TIME_TZ".equals(m))
                s = 31;
            else if ("SHORT_TIME_TZ".equals(m))
                s = 30;
        }

        // When a zone is passed, the call switches to mDateFormater and sets that zone on it; the
        // zone stays there until the next call that passes a zone, while calls without a zone keep
        // using the context zone.
        if (tz != null)
        {
        	TimeZone timeZone = TimeZone.getTimeZone(tz);
        	df = mDateFormater;
        	df.setTimeZone(timeZone);
        }
        
        if (s == Integer.MIN_VALUE)
        {
            // Pattern branch: the mask text itself drives the output, for example the default
            // "YYYY-MM-DD" when no mask was given.
            return df.format(dt, 10, 
                             mask, 9);
        }

        // Style branch: only the style number chosen above is passed, and the mask text is not
        // used.
        return df.format(dt, s);
    }
    
	public final String formatNumber(BigDecimal number, String mask, String locale)
	{
		NumberFormatter nf = mNumberFormatter;

		// With no locale the shared context formatter is used; a given locale gets a new formatter
		// on every call, none is cached.
		if (locale != null) {
			Locale useLocale = LocaleUtil.getLocale(locale);	
			nf = NumberFormatter.getInstance(useLocale);		
		}

	   return nf.format(number, 10, mask);
	}
	
	////////// Utility Log Support for Debugging ///////////
	public String getRunLog() {
		// Returns null, not an empty string, while logging is disabled.
		return mRunLog==null? null : mRunLog.toString();
	}
	
	public void setEnableRunLog(boolean bool) {
		// Enabling always starts a new empty buffer, so turning it on twice discards text already
		// logged; disabling drops the buffer.
		if (bool) {
			mRunLog = new StringBuffer();
		} else {
			mRunLog = null;
		}
	}
	
	/**
	 * True exactly while the buffer exists.
	 */
	public boolean getEanbleRunLog() {
		return mRunLog!=null;
	}

	public void printLog(String log) {
		// Text is silently dropped while logging is disabled.
		if (mRunLog!=null) {
			mRunLog.append(log);
		}
	}
	
	public void printlnLog(String log) {
		if (mRunLog==null) {
			return;
		}
		// Appends a newline after the text; nothing is written while logging is disabled.
		mRunLog.append(log);
		mRunLog.append("\n");
	}
	
	//////////////////////// TEST ///////////////////////
	private static void doTest(FPContext context, FPParser parser, String src, int returnType)
	{
		// Parses src and prints any parse errors; otherwise fills unset variables, validates
		// against returnType, computes the value and prints the result on one line.
		FPParsedFormula formula;
		boolean validated = true;
		Vector errors = new Vector();
		System.out.print("TST: '"+src+"'");
		formula = parser.parse(src);
		
		String[] errs = parser.getParseErrors();
		
		// print them
		if(errs.length > 0){
			System.out.println();
			for(int i = 0; i < errs.length; i++){
				System.out.println("ERROR: '" + errs[i]+ "'");
			}

			// Any parse error discards the formula, so neither validation nor computation runs for
			// it.
			formula = null;
		}
		
		if (formula != null)
		{

		    // get all the variables and set them to default value
		    FPVariable[] vars = formula.getVariables();		    
			// Each variable that still has no value gets a Double of its array position plus one,
			// for example if the first of three variables already has a value the second gets 2.0
			// and the third 3.0; variables with a value keep it.
			for (int i = 0; i < vars.length; i++) {
			    if (vars[i].getValue()==null) {
			    	vars[i].setValue(FPData.create(new Double(i+1)));
			    }
			}
			
			// An exception during validation is logged and the formula is reported as bad.
			try {
				validated = formula.validate(context, returnType, errors);
			} catch (Exception ex) {
				validated = false;
				Logger.log(ex);
			}
			System.out.print(" is " + (validated ? "valid" : "bad"));

			// Errors are listed when validation returned false or added entries to the list, even
			// if the other condition is not met.
			if (errors.size() > 0 || !validated) {
				System.out.println(" has errors:");
				for (int i = 0; i < errors.size(); i++) {
						 System.out.println("        " + errors.elementAt(i));

				}
				System.out.print("        ");
			}

			// Starting from FPData.NULL_STRING means a failed computation still prints a value;
			// only the exception message is logged.
			FPData data = FPData.NULL_STRING;
			try {
				data = formula.computeValue(context);
			} catch (Exception ex) {
				Logger.log(ex.getMessage(), 5);
			}

			
			System.out.println(" ==> '" + data.toString() + "'");

			
		}
	}
	
	public static void main(String[] argc)
	{
		// Sets the logger level before any parsing so the test output includes the logger's
		// messages at that level.
		Logger.setLevel(1);

		// Null arguments give an en_US locale and the JVM default time zone.
		DefaultContext context = new DefaultContext(null, null);
		FPParser parser = FPParserFactory.createFormulaParser();
		parser.setShareVariablesAmongFormula(true);
		
		FPVariable v;
		String[] strarray = { "abc", "def", "this is a long one"  };
		Double[] dblarray = { 34.5, 98643.33, 34.54, 77.4  };
		
		// Variables are created on the parser and given values before any parsing, so later
		// formulas naming them see these values instead of the defaults doTest would assign.
		v = parser.getOrCreateVariable("strarray");
		v.setValue(FPData.create(strarray));

		v = parser.getOrCreateVariable("dblarray");
		v.setValue(FPData.create(dblarray));

		// manually set the values of some variables
		
		v = parser.getOrCreateVariable("v1");
		v.setValue(FPData.createFromObject(new Integer(0)));
		
		v = parser.getOrCreateVariable("v2");
		v.setValue(FPData.createFromString("65.43"));
		
		v = parser.getOrCreateVariable("dt1");
		v.setValue(FPData.createFromString("2008-04-16T03:36:34+00:00"));

		v = parser.getOrCreateVariable("vnull");
		v.setValue(FPData.NULL);

		// Test variable Unicode (Japanese) names
		v = parser.getOrCreateVariable("\u65E5\u4ED8");
		v.setValue(FPData.createFromObject("This is a string"));

		v = parser.getOrCreateVariable("_GL\u6B8B\u9AD8_._\u4F1A\u8A08\u671F\u9593_");
		v.setValue(FPData.createFromObject("ABCDEFGH"));
		

		doTest(context, parser, "11 ^ 3", 1);
		doTest(context, parser, "11 % 3", 1);
		doTest(context, parser, "if(v2 > 100, 10, 20)", 1);
		doTest(context, parser, "if(v2 < 100, 10, 20)", 1);
		doTest(context, parser, "if(vnull > 100, 10, 20)", 1);
		doTest(context, parser, "if(null,1,0)", 1);
		doTest(context, parser, "if('Others'!= 'QA',1,0)", 1);
		doTest(context, parser, "if('Others'== 'QA',1,0)", 1);
		doTest(context, parser, "substring(\u65E5\u4ED8,1,4)", 2);
		doTest(context, parser, "substring(_GL\u6B8B\u9AD8_._\u4F1A\u8A08\u671F\u9593_,2,4)", 2);
		
		doTest(context, parser, "if(v2 == null, 10, 20)", 1);
		doTest(context, parser, "if(vnull == null, 10, 20)", 1);
		doTest(context, parser, "if(v2 != null, 10, 20)", 1);
		doTest(context, parser, "if(vnull != null, 10, 20)", 1);
		doTest(context, parser, "setv(v1, 3*3)", 1);

		doTest(context, parser, "setv(v2, '3.1415')", 2);

		doTest(context, parser, "v1 / 3.0", 1);
		doTest(context, parser, "v2",	2);

		doTest(context, parser, "sum(1, 2, 3.45, length({1, 2, 4, 4}))", 1);
		doTest(context, parser, "sum(1, 2, 3.45, length({1, 2, 4, 4}))", 1);
		// Same formula as the two before it but without the closing parenthesis, so it goes
		// through the parse-error path.
		doTest(context, parser, "sum(1, 2, 3.45, length({1, 2, 4, 4})", 1);
		
		doTest(context, parser, "3.1415e2", 1);
		doTest(context, parser, "57L + 43l", 1);
		
		doTest(context, parser, "\"a\" > 56.32", 4);
		doTest(context, parser, "\"a\" < 56.32", 4);
		doTest(context, parser, "1+2-33", 1);
		doTest(context, parser, "a + b - _c", 1);
		doTest(context, parser, "xx * yy / zz", 1);
		doTest(context, parser, "1/ 0", 1);
		doTest(context, parser, "100/ 10", 1);
		doTest(context, parser, "3 < 4", 4);
		doTest(context, parser, "\"a\" > \"c\"", 4);

		doTest(context, parser, "\"d\" > \"c\"", 4);
		doTest(context, parser, "34 >= 22.4", 4);
		doTest(context, parser, "\"abc\" < 23.54e3", 4);
		
		doTest(context, parser, "hello", 1);
		doTest(context, parser, "hi", 2);
		doTest(context, parser, "hello +3.0 == hi", 4);
		doTest(context, parser, "78 * -hi /-2*2.0", 1);
		doTest(context, parser, "(6>7)&&(abs*3)", 4);
		doTest(context, parser, "(6>7)||(abs*3)", 4);
		doTest(context, parser, "!(\"abc\" == \"abc\")", 4);
		doTest(context, parser, "!(\"def\" == 346)", 4);
		doTest(context, parser, "\"def\"+ 346", 2);

		doTest(context, parser, "45 + (a < b?a:b)", 1);
		
		doTest(context, parser, "45 + (b > c? \"hello\" : 3.23)", 2);
		doTest(context, parser, "45 + (b < c? \"hello\" : 3.23)", 2);
		doTest(context, parser, "45 + (b < c? \"hello\" : 3 + 23)", 2);
		
		doTest(context, parser, "round(3.45) + ceiling(3.223) + floor(6.5)", 1);
		
		doTest(context, parser, "concat(a, b, \"middle\", c) + 43.45", 2);
		doTest(context, parser, "concat(a, b, \"middle\", c) + string(43.45)", 1);

		doTest(context, parser, "min(1, 2, 3)", 1);
		doTest(context, parser, "min(1, 2, 3.0)", 1);
		doTest(context, parser, "max(1, 2.0, 3)", 1);
		doTest(context, parser, "max(3, 4, 5)", 1);		
		doTest(context, parser, "avg(1, 2.0, 3)", 1);
		doTest(context, parser, "avg(3, 4, 5)", 1);		
		doTest(context, parser, "sum(1, 2.0, 3)", 1);
		doTest(context, parser, "sum(3, 4, 5)", 1);
		doTest(context, parser, "sum(3, 4, 5) % 3", 1);
		doTest(context, parser, "sum(3, 4, 5, 2+0.3) % 3", 1);
		
		doTest(context, parser, "sum(3, 4, 5) / 3", 1);

		doTest(context, parser, "number(\"34.34\")", 1);
		doTest(context, parser, "number(\"34aa.34\")", 1);

		doTest(context, parser, "string(sum(3, 4, 5) % 3)", 2);

		doTest(context, parser, "string(sum(3, 4, 5, 2+0.3) / 3.4)", 2);
		doTest(context, parser, "concat(7>6, string(3.0/0), string(4/0))", 2);
		doTest(context, parser, "string(7>6) + string(3.0/0) + string(4/0)", 2);
		doTest(context, parser, "string(7>6)", 2);
		doTest(context, parser, "string(3.0/0)", 2);
		doTest(context, parser, "string(4/0)", 2);
		
		doTest(context, parser, "number(string(bad(3))) + 4", 2);
		
		doTest(context, parser, "concat(string(sysdate()), \" is \", string(number(sysdate())))", 2);
				
		doTest(context, parser, "nvl(3.0/0.0, 3.1415)", 1);
		doTest(context, parser, "nvl(3.0, 4)", 1);
		
		
		doTest(context, parser, "instr(\"this is a test\", \"is a\")", 1);
		doTest(context, parser, "instr(\"this is a test\", \"junk\")", 1);
		doTest(context, parser, "instr(\"this is a test\", null)", 1);
		doTest(context, parser, "instr(null, \"junk\")", 1);

		doTest(context, parser, "substring(\"this is a test\", 5, 7)", 2);
		doTest(context, parser, "substring(\"this is a test\", 10)", 2);
		
		
		// test array indexing
		doTest(context, parser, "strarray[2]", 2);
		
		//test array length call
		doTest(context, parser, "length(dblarray)", 1);

		// I18N tests
		doTest(context, parser, "format_number(34567.32345, \"9G990D000\")", 2);
		doTest(context, parser, "format_date(\"2008-03-31T23:57:33.640+00:00\")", 2);
		
		doTest(context, parser, "3.141592653589793238 / 3.14e25", 1);
		doTest(context, parser, "3.141592653589793238 / 2.765", 1);
		doTest(context, parser, "2 / 3.14e25", 1);
		
		doTest(context, parser, "format_number(34567.32365, \"9G990D000\")", 2);
		
		doTest(context, parser, "avg(3, 4, 7)", 1);
		doTest(context, parser, "sum(3, 4, 7) / 3", 1);
		
		doTest(context, parser, "3 + 3.1 + 3.12 + 3.123 + 3.1234 - 0.4664", 1);
		doTest(context, parser, "3 + 3.1 + 3.12 + 3.123 + 3.1234 ", 1);
		doTest(context, parser, "sum(dblarray, 2, 3)", 1);
		doTest(context, parser, "avg(dblarray, 2, 3)", 1);
		doTest(context, parser, "min(dblarray, 999)", 1);
		doTest(context, parser, "max(dblarray, -999)", 1);
		
		doTest(context, parser, "a.c - a.b", 1);
		
		// big decimal test
		doTest(context, parser, "string(1234567891234567891234567.11111111123456 * 2)", 2);

		// format_date test

		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"MEDIUM\")", 2);
		doTest(context, parser, "format_date(dt1, \"MEDIUM\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"SHORT\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"LONG\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"LONG_TIME_TZ\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"MEDIUM_TIME\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"MEDIUM_TIME_TZ\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"SHORT\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"SHORT_TIME\")", 2);
		doTest(context, parser, "format_date(date(\"2008-04-16T03:36:34+00:00\"), \"SHORT_TIME_TZ\")", 2);		


		doTest(context, parser, "date(\"2008-04-16T03:36:34+00:00\")", 8);
		doTest(context, parser, "date(\"3/4/2008\", \"MEDIUM\")", 8);
		doTest(context, parser, "date(\"3/4/2008\")", 8);
		doTest(context, parser, "date(\"2008-04-03\")", 8);
		doTest(context, parser, "string(date(\"2008-04-03\"))", 2);
		doTest(context, parser, "date(\"2008-4-3\")", 8);

		doTest(context, parser, "date(\"3/4/2008\", \"SHORT\")", 8);
		doTest(context, parser, "string(date(\"4/5/2008\", \"SHORT\"))", 2);
		doTest(context, parser, "date(\"3/4/2008\", \"SHORT\") + 3600000", 8);
		doTest(context, parser, "date(\"3/4/2008\", \"SHORT\") < date(\"4/3/2008\", \"SHORT\")", 4);
		doTest(context, parser, "date(\"3/4/2008\", \"SHORT\") < date(\"4/3/2007\", \"SHORT\")", 4);
		
		doTest(context, parser, "concat(\"abc\",null,\"def\")", 2);
		doTest(context, parser, "concat('abc',null,'def')", 2);
		doTest(context, parser, "CoNcAt('abc\"',null,'\"def')", 2);
		
		doTest(context, parser, "$g1.abc * $g1.def", 1);
		// The same formula shape is run before and after this setting, so the two output lines
		// show the effect of switching it on.
		parser.setRemovePrefixDollarVariableName(true);		
		doTest(context, parser, "$g2.abc * $g2.def", 1);
		
		// ROUND TEST
		doTest(context,parser,"round(7654321.34567, 1)", 1);
		doTest(context,parser,"round(7654321.34567, 2)", 1);
		doTest(context,parser,"round(7654321.34567, 3)", 1);
		doTest(context,parser,"round(7654321.34567, 4)", 1);

		doTest(context,parser,"round(9876543.34567, -1)", 1);
		doTest(context,parser,"round(9876543.34567, -2)", 1);
		doTest(context,parser,"round(9876543.34567, -3)", 1);
		
		
		doTest(context,parser,"ceiling(7654321.34567, 3)", 1);
		doTest(context,parser,"floor(7654321.34567, 3)", 1);
		doTest(context,parser,"ceiling(-7654321.34567, 3)", 1);
		doTest(context,parser,"floor(-7654321.34567, 3)", 1);
		
		doTest(context,parser,"ceiling(7654321.11111, 3)", 1);
		doTest(context,parser,"floor(7654321.11111, 3)", 1);
		doTest(context,parser,"round(7654321.11111, 3)", 1);
		
		doTest(context,parser,"ceiling(-7654321.11111, 3)", 1);
		doTest(context,parser,"floor(-7654321.11111, 3)", 1);
		doTest(context,parser,"round(-7654321.11111, 3)", 1);
		
	
		// REPLACE TEST
		doTest(context,parser,"replace('jack and jue', 'j', 'bl')", 2);
		doTest(context,parser,"replace('jack and jue', 'j', null)", 2);
		doTest(context,parser,"replace('jack and jue', null, 'bl')", 2);
		doTest(context,parser,"replace('jack and jue', 'jj', 'bl')", 2);
		
		// trim, ltrim, rtrim
		doTest(context,parser,"trim('  jack and jue  ')", 2);
		doTest(context,parser,"ltrim('  jack and jue  ')", 2);
		doTest(context,parser,"rtrim('  jack and jue  ')", 2);
		
		doTest(context,parser,"trim('a')", 2);
		doTest(context,parser,"ltrim('b')", 2);
		doTest(context,parser,"rtrim('c')", 2);
		
		doTest(context,parser,"1.0 == 1.00", 4);
		doTest(context,parser,"'12' == 12", 4);
		
		
		// DECODE
		doTest(context,parser,"decode('b', 'a', 10, 'b', 20, 'c', 30, -1)", 1);
		doTest(context,parser,"decode('d', 'a', 10, 'b', 20, 'c', 30, -1)", 1);
		doTest(context,parser,"decode('f', 'a', 10, 'b', 20, 'c', 30)", 1);
		doTest(context,parser,"decode(null, 'a', 10, 'b', 20, 'c', 30)", 1);
		
		doTest(context,parser,"decode(2, {3, 2, 1}, {'A', 'B', 'C'}, 'FF')", 2);
		doTest(context,parser,"decode(5, {3, 2, 1}, {'A', 'B', 'C'}, 'FF')", 2);
		doTest(context,parser,"decode(-1, {3, 2, 1}, {'A', 'B', 'C'})", 2);
		
		doTest(context,parser,"decode('B', {'A', 'B', 'C'}, -1)", 1);
		doTest(context,parser,"decode('c', {'A', 'B', 'C'}, -1)", 1);
		doTest(context,parser,"decode('f', {'A', 'B', 'C'})", 1);
		doTest(context,parser,"decode('f', {})", 1);

		
		// != op
		doTest(context,parser,"1 != 2", 4);
		doTest(context,parser,"'3' != 2", 4);

		
		// flatten arg
		doTest(context,parser,"sum(1, 2, 3, {4, 5, 6}, 7)", 1);
		doTest(context,parser,"concat(1, 2, 3, {'A', 'B', 'C', 4}, 7)", 2);
		
		
		// if test
		doTest(context,parser,"if(2 < 1, 'OK1', 'OK2')", 2);

		// and, or, not
		doTest(context,parser,"and(3> 2, 2 < 1)", 4);
		doTest(context,parser,"or(3> 2, 2 < 1)", 4);
		doTest(context,parser,"and(3> 2, not(2 < 1))", 4);

		
		System.out.println("===== All registered glocal variables ====");
		// Lists every variable the parser holds after all tests, with the value each ended up
		// with.
		FPVariable[] vars = parser.getVariables();
		
		for (int i =0; i < vars.length; i++) {
			System.out.println(vars[i].getName() + " is '" + vars[i].getValue().toString() +"'.");
		}
	}

	public void setConnection(Connection connection) {
		mConnection = connection;
	}
	public Connection getConnection() {
		return mConnection;
	}
	
    
    /**
     * Returns the result of CallableStatement.execute, which per JDBC is true when the first
     * result is a ResultSet; returns false after logging when no connection is set.
     */
    public boolean doPLSQL(String sql) throws XDOException 
    {
        if (mConnection == null)
        {
            Logger.log(this, "doPLSQL(): no connection has been set", 5);
            return false;
        }
        CallableStatement cs=null;
        try { 

            cs=mConnection.prepareCall(sql);
            
            boolean status=cs.execute();

            return status;
                        
        } catch (SQLException e1) {
        	Logger.log(e1, "SQLException encounter in doPLSQL: \""+sql+"\"", 4);
            // Both SQL and other exceptions are logged with the statement text and rethrown
            // wrapped in XDOException.
            throw new XDOException(e1);
        } catch (Exception e2) {
        	Logger.log(e2, "SQLException encounter in doPLSQL: \""+sql+"\"", 4);
            throw new XDOException(e2);
        } finally {
            // The statement is closed whether execution succeeded or threw; an error while closing
            // is ignored so it cannot replace the original exception or result.
            if (cs!=null) {
                try {
                    cs.close();
                } catch (SQLException sqe) {
                }
                cs=null;
            }
        }  	    
    }

}
