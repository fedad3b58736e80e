package oracle.xdo.template.rtf.util;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import oracle.apps.fnd.i18n.common.text.DateFormatter;
import oracle.apps.fnd.i18n.common.text.NumberFormatter;
import oracle.apps.fnd.i18n.common.util.Calendar;
import oracle.apps.fnd.i18n.common.util.FormatMaskUtil;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.ContextCache;
import oracle.xdo.common.util.QtStringTokenizer;
import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.XSLFOConstants;
import oracle.xdo.template.rtf.XSLTFunctions;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XDOFormatterUtil implements XSLFOConstants
{
  // Context keys
  public static final Integer DATE_FORMATTER_KEY      = new Integer(26);
  public static final Integer DATE_CAL_FORMATTER_KEY  = new Integer(31);
  public static final Integer CALENDAR_KEY            = new Integer(30);
  public static final Integer NUMBER_FORMATTER_KEY    = new Integer(27);
  public static final Integer DF_OVERRIDE_KEY         = new Integer(32);
  public static final Integer CURRENCY_MASKS_KEY      = new Integer(40);
  public static final Integer LOCALE_KEY              = new Integer(33);
  public static final Integer TIME_ZONE_KEY           = new Integer(35);

  public static final Integer NF_CHARACTER_KEY        = new Integer(46);
  public static final Integer MINUS_SIGN_KEY          = new Integer(34);

  public static final int NF_ORACLE = 10;
  public static final int NF_MS = 12;

  public static final int DF_ORACLE = 10;
  public static final int DF_MS = 12;

  private static final char[] NFC_NONE = new char[ 0 ];



  public static final Hashtable DATE_FORMAT_MAP = new Hashtable( 20 );
  public static final Hashtable CALENDAR_MAP = new Hashtable( 20 );

  public static final int DEFAULT_DATE_STYLE = 12;

  public static final String DEFAULT_DATE_FORMAT_MASK = "MEDIUM";
  public static final String DEFAULT_CURRENCY_MASK = "FM9G990D00";
  public static final String DEFAULT_MINUS_SIGN = "-";

  static
  {
    // The names are looked up upper-cased in formatDate0, and the values are passed to
    // DateFormatter.format as the style.
    DATE_FORMAT_MAP.put( "SHORT", new Integer( 10 ) );
    DATE_FORMAT_MAP.put( "MEDIUM", new Integer( 11 ) );
    DATE_FORMAT_MAP.put( "LONG", new Integer( 12 ) );
    DATE_FORMAT_MAP.put( "SHORT_TIME", new Integer( 20 ) );
    DATE_FORMAT_MAP.put( "MEDIUM_TIME", new Integer( 21 ) );
    DATE_FORMAT_MAP.put( "LONG_TIME", new Integer( 22 ) );
    DATE_FORMAT_MAP.put( "SHORT_TIME_TZ", new Integer( 30 ) );
    DATE_FORMAT_MAP.put( "MEDIUM_TIME_TZ", new Integer( 31 ) );
    DATE_FORMAT_MAP.put( "LONG_TIME_TZ", new Integer( 32 ) );

    CALENDAR_MAP.put( "GREGORIAN", new Integer( 0 ) );
    CALENDAR_MAP.put( "ARABIC_HIJRAH", new Integer( 4 ) );
    CALENDAR_MAP.put( "ENGLISH_HIJRAH", new Integer( 3 ) );
    CALENDAR_MAP.put( "JAPANESE_IMPERIAL", new Integer( 1 ) );
    CALENDAR_MAP.put( "THAI_BUDDHA", new Integer( 2 ) );
    CALENDAR_MAP.put( "ROC_OFFICIAL", new Integer( 5 ) );
  }

  /**
   * Get a java.util.Locale with given string representaion.
   * @param locale Locale string representation.
   * @return Locale object.
   */

  protected static final Locale getLocale( String locale )
  {
    return LocaleUtil.getLocale( locale );
  }


  /**
   * Get TimeZone object with giving string representaion.
   * @param tz timezone display name.
   * @return TimeZone object.
   */
  private static final TimeZone getTimeZone( String tz )
  {
    return TimeZone.getTimeZone( tz );
  }


  // Default TimeZone for format_date, kept in the ThreadContext under DATE_DEF_TZ_KEY
  // auto   : timezone of the call, or else of the context
  // Others : that TimeZone
  private static final String DATE_DEF_TZ_KEY = "DATE_DEF_TZ_KEY";
  private static final String DATE_DEF_TZ_AUTO = "auto";
  private static final String DATE_DEF_TZ_UTC = "UTC";

  /**
   * This method initializes a Hashtable with entries for the context.
   * Must be called once for a context.
   *
   * @param key   the context key
   * @param locale   the java locale name
   * @param tz the timezone for this context
   * @param calstring the calendar name
   * @param dateFormat semicolon separated list of "name:mask" date format overrides
   * @param currencyMask  A string of key value pairs for pattern mappings, with "O|" or "M|" prefix for Oracle or Microsoft
   *  style defaults. With no prefix, defaults to Oracle styles.
   * @param separators  the NF characters, separator and group separator
   * @return the key of the formatter context.
   */
  public static final String initFormatter( Object key,
                                            String locale,
                                            String tz,
                                            String calstring,
                                            String dateFormat,
                                            String currencyMask,
                                            String separators
                                            )
  {
    // Contexts are stored under the pair (key, 10001); the String-keyed getters below only find
    // this table through the key returned at the end of this method.
    Hashtable ht = ((Hashtable) ContextCache.getContext( key, 10001 ));
    if (ht == null)
    {
      ht = (new Hashtable(50));
      ContextCache.addContext( key, 10001, ht);
      Logger.log("WARNING: xslt context not found", 5);
    }

    Locale loc = getLocale( locale );
    ht.put( LOCALE_KEY, loc );


    TimeZone tzobj = getTimeZone( tz );
    ht.put( TIME_ZONE_KEY, tzobj );

    // Get Default TimeZone for format_date
    Properties configProps =
               (Properties) ContextCache.getContext(key, 10002);
    // "auto" applies both when the config properties are absent and when they lack
    // xslt-date-conversion-timezone.
    Object dateDefTzObj = XDOFormatterUtil.DATE_DEF_TZ_AUTO; // extension Default
    if( configProps != null)
    {
      String dateDefTimeZone = configProps.getProperty("xslt-date-conversion-timezone");
      if (dateDefTimeZone != null)
      {
        // default TimeZone
        if( XDOFormatterUtil.DATE_DEF_TZ_AUTO.equalsIgnoreCase(dateDefTimeZone) )
          dateDefTzObj = XDOFormatterUtil.DATE_DEF_TZ_AUTO; // extension Default
        else
          dateDefTzObj = getTimeZone(dateDefTimeZone);  
      }
    }
    else
    {
      Logger.log("WARNING: xslt config properties not found", 5);
    }
    // Stored through ThreadContext rather than in ht, so getCtxDateDefTimeZone can read it without
    // a context key.
    ThreadContext.contextPut(XDOFormatterUtil.DATE_DEF_TZ_KEY, dateDefTzObj );


    DateFormatter df = DateFormatter.getInstance(loc);
    Calendar cal = getCalendar(calstring);
    df.setCalendar(cal);
    ht.put( CALENDAR_KEY, cal );
    df.setTimeZone( tzobj );
    ht.put( DATE_FORMATTER_KEY, df );

    // A second formatter for calls that name a calendar; formatDate0 calls setCalendar on this
    // one, so the calendar held by the DATE_FORMATTER_KEY formatter is left as set here.
    DateFormatter dfcal = DateFormatter.getInstance(loc);
    TimeZone tzobj2 = getTimeZone( tz );
    dfcal.setTimeZone(tzobj2);
    ht.put( DATE_CAL_FORMATTER_KEY, dfcal );


    NumberFormatter nf = NumberFormatter.getInstance( loc );
    ht.put( NUMBER_FORMATTER_KEY, nf );

    ht.put( DF_OVERRIDE_KEY, parseOverrideValues( dateFormat ) );

    ht.put( CURRENCY_MASKS_KEY, parseCurrencyMaskValues( currencyMask ) );

    ht.put(NF_CHARACTER_KEY, parseNFCharacters(separators));

    // The returned string is the key the String-keyed methods pass to ContextCache.getContext.
    return ContextCache.makeKey( key, 10001 );
  }

  public static final Locale getContextLocale( Object key )
  {
    Hashtable ht = ((Hashtable) ContextCache.getContext( key, 10001 ));
    return (Locale) ht.get( LOCALE_KEY );
  }

  /**
   * Get locale from context.
   * @param key
   * @return locale
   */
  public static final Locale getCtxLocale( String key )
  {
    return (Locale) getContextByKey( key, LOCALE_KEY );
  }

  /**
   * Get timezone from context.
   * @param key
   * @return timezone
   */
  public static final TimeZone getCtxTimeZone( String key )
  {
    return (TimeZone) getContextByKey( key, TIME_ZONE_KEY );
  }
  
  
  /**
  * Get TimeZone for format_date: the configured TimeZone, or in "auto" mode
  * the given timezone or the context timezone; otherwise null.
  *  
  * @param key
  * @param fTimeZone the timezone name of the call or null
  * @return TimeZone
  */
  public static final TimeZone getCtxDateDefTimeZone( String key, String fTimeZone )
  {
    // Get Default TimeZone for format_date
    Object dateDefTzObj = ThreadContext.contextGet(XDOFormatterUtil.DATE_DEF_TZ_KEY);
    if (dateDefTzObj instanceof TimeZone)
    {
      return (TimeZone)dateDefTzObj;
    }
    else if (dateDefTzObj == XDOFormatterUtil.DATE_DEF_TZ_AUTO) 
    { 
      // Auto
      TimeZone tz = null;
      // In auto mode the timezone named in the call takes precedence over the context timezone;
      // when both fTimeZone and key are null, null is returned.
      if (fTimeZone != null)
        tz = TimeZone.getTimeZone(fTimeZone);
      else if (key != null)
        tz = (TimeZone)getContextByKey( key, TIME_ZONE_KEY );
      return tz;
    }
    else
    {
      // No default TimeZone set
      return null;
    }
  }


  /**
   * The context must already exist; there is no fallback here when the lookup finds nothing.
   */
  private static final Object getContextByKey( String key, Integer ctxkey )
  {
    Hashtable ht = ((Hashtable) ContextCache.getContext( key ));
    return ht.get( ctxkey );
  }

  /** Get a final formatted date (assumes default enum values).
   *
   * @param key
   * @param cal    the xslt date
   * @param mask   the requested mask or name
   * @param locale the requested locale
   * @param tz     the timezone name
   * @param style  the style (oracle or microsoft style)
   * @return the final xslt formatted date
   */
  public static final String formatDate( String key,
                                         java.util.Calendar cal,
                                         String mask,
                                         String locale,
                                         String tz, int style )
  {
    Hashtable ht = ((Hashtable) ContextCache.getContext( key ));

    DateFormatter df;
    // A new formatter is built here, so the locale and timezone of this call do not change the
    // shared context formatter. No calendar is set on it.
    if(locale != null)
      df = DateFormatter.getInstance( getLocale(locale));
    else
      df = DateFormatter.getInstance((Locale)ht.get( LOCALE_KEY ));
    df.setTimeZone( getTimeZone(tz) );
    return formatDate0( df, cal, mask,
                        (Hashtable) ht.get( DF_OVERRIDE_KEY ), style );
  }

  public static final String formatDateTZ( String key,
                                           java.util.Calendar cal,
                                           String mask,
                                           String tz, int style )
  {
    // Without a calendar name, the DATE_FORMATTER_KEY formatter is used with the context calendar.
    return formatDate0(key, cal, mask, null, style, getTimeZone(tz) );
  }

  public static final String formatDate( String key, java.util.Calendar cal, String mask, int style )
  {
    return formatDate0(key, cal, mask, null, style, null);
  }


  public static final String formatDateTZ( String key, java.util.Calendar cal, String mask,
                                           String calstring, String tz, int style)
  {
    return formatDate0(key, cal, mask, getCalendar(key, calstring), style, getTimeZone(tz) );
  }

  public static final String formatDate( String key, java.util.Calendar cal, String mask,
                                           String calstring, int style)
  {
    return formatDate0(key, cal, mask, getCalendar(key, calstring), style, null);
  }



  /** Get a final formatted date (assumes default enum values).
   *
   * @param key
   * @param cal    the xslt date
   * @param mask   the requested mask or name
   * @param i18ncal the i18n calendar or null
   * @param style  the style (oracle or microsoft style)
   * @param tz the timezone or null
   * @return the final xslt formatted date
   */
  private static final String formatDate0( String key, java.util.Calendar cal, String mask,
                                           Calendar i18ncal,
                                           int style, TimeZone tz )
  {
    Hashtable ht = ((Hashtable) ContextCache.getContext( key ));

    DateFormatter formatter;
    // Both context formatters are shared by every call on this context and are changed in place by
    // setCalendar and setTimeZone.
    if(i18ncal!=null)
    {
      formatter = (DateFormatter) ht.get( DATE_CAL_FORMATTER_KEY );
      formatter.setCalendar(i18ncal);
    }
    else
    {
      formatter = (DateFormatter) ht.get( DATE_FORMATTER_KEY );
    }
    
    Hashtable override = (Hashtable) ht.get( DF_OVERRIDE_KEY );

    // The timezone is set on every call, so a timezone passed by an earlier call does not carry
    // over; null means the context timezone.
    if( tz == null )
      formatter.setTimeZone((TimeZone)ht.get( TIME_ZONE_KEY ) );
    else
      formatter.setTimeZone( tz );

    return formatDate0(formatter, cal, mask, override, style);
  }


  private static final String formatDate0( DateFormatter df,
                                           java.util.Calendar cal,
                                           String mask,
                                           Hashtable override, int style )
  {
    // The upper-cased copy is used only to look up named masks; a custom mask is passed to the
    // formatter with its original case at the end. A blank mask means MEDIUM.
    String rmask = mask.toUpperCase();
    if ( "".equals( rmask.trim() ) )
      rmask = XDOFormatterUtil.DEFAULT_DATE_FORMAT_MASK;
    if ( XDOFormatterUtil.DATE_FORMAT_MAP.containsKey( rmask ))
    {
      Integer maskv = (Integer)XDOFormatterUtil.DATE_FORMAT_MAP.get( rmask );
      // Override masks are keyed by the Integer style value, e.g. "SHORT" gives 10; an override
      // replaces the named style with a pattern formatted in the given style.
      if (override.containsKey( maskv ))
      {
        return df.format( cal.getTime(), style, (String)override.get( maskv ), 9 );
      }
      else
      {
        return df.format( cal.getTime(), maskv.intValue() );
      }
    }
    return df.format( cal.getTime(), style, mask, 9 );
  }


  /**
   * Format a number from XSLT.
   *
   * @param key
   * @param number   the number to format
   * @param mask     the default or requested mask
   * @param style    the mask style (default or microsoft style)
   * @return the formatted number
   */
  public static final String formatNumber( String key, BigDecimal number, String mask, int style )
  {
    Hashtable ht = ((Hashtable) ContextCache.getContext( key ));
    char[] nfc = (char[])(char[])ht.get( NF_CHARACTER_KEY );
    // Only a two-character table from parseNFCharacters overrides the locale separators; NFC_NONE
    // falls through to the locale defaults.
    if (nfc !=null && nfc.length == 2)
      return ((NumberFormatter) ht.get( NUMBER_FORMATTER_KEY )).format( number, style, mask, nfc);
    else
      return ((NumberFormatter) ht.get( NUMBER_FORMATTER_KEY )).format( number, style, mask );
  }


  /** Format a number directly (directly from user's request, no context)
   *
   * @param number
   * @param mask
   * @param locale the validated locale
   * @param style
   * @return the formatted number
   */
  public static final String formatNumber( BigDecimal number, String mask, String locale, int style )
  {
    return formatNumber(number, mask, locale, style, null);
  }

  /** Format a number directly (directly from user's request, no context)
   *
   * @param number
   * @param mask
   * @param locale the validated locale
   * @param style
   * @param nfcs  The input String of number separator characters
   * @return the formatted number
   */
  public static final String formatNumber( BigDecimal number, String mask,
                                           String locale, int style, String nfcs)
  {
    NumberFormatter nf = NumberFormatter.getInstance(getLocale(locale));
    char[] nfc = parseNFCharacters(nfcs);
    if (nfc.length == 2)
      return nf.format( number, style, mask, nfc);
    else
      return nf.format( number, style, mask );
  }
  
  private static final String TO_CHECK_NUMBER = "to_check_number:";

  private static final String checkNumberMask( BigDecimal number )
  {
    StringBuffer sb = new StringBuffer("999990D0000");
    if (number == null)
      return sb.toString();
    int digits = number.setScale(4, BigDecimal.ROUND_HALF_UP).abs().toBigInteger().toString().length();
    while (sb.length() - 5 < digits)
      sb.insert(0, '9');
    return sb.toString();
  }
  
  public static final String formatNumberAndCmd( BigDecimal number, String mask,
      String locale, int style, String nfcs)
  {
    // The prefix is matched without regard to case; the rest holds up to four ";"-separated,
    // possibly quoted arguments, and missing ones become "".
    if(mask.toLowerCase().startsWith(TO_CHECK_NUMBER))
    {
      String tmpArgs = mask.substring(TO_CHECK_NUMBER.length());
      String[] args = QtStringTokenizer.getTokens(tmpArgs, ';');
      // The amount is always rendered with an en-US mask, so toCheckNumber gets a "." decimal
      // point and four decimal places, whatever locale was requested.
      String amount = formatNumber(number, checkNumberMask(number), "en-US", XDOFormatterUtil.DF_ORACLE, null);
      String preOrCurCode = args.length > 0 ? QtStringTokenizer.getUnquotedStr(args[0]).trim() : "";
      String caseStyle = args.length > 1 ? QtStringTokenizer.getUnquotedStr(args[1]).trim() : "";
      String decimalStyle = args.length > 2 ? QtStringTokenizer.getUnquotedStr(args[2]).trim() : "";
      String integerStyle = args.length > 3 ? QtStringTokenizer.getUnquotedStr(args[3]).trim() : "";
      
      return XSLTFunctions.toCheckNumber(locale, amount, preOrCurCode, caseStyle, decimalStyle, integerStyle);
    }
    else
    {
      return formatNumber(number, mask, locale, style, nfcs);
    }
  }
    

  /** Locates the currency_masks hashtable, gets the mask and formats the given number with the style and locale
   * found there.
   *
   * @param key is the template context
   * @param number the number to format
   * @param mask the currency designation (ISO or commercial)
   * @param withSymbol  display the currency symbol?
   * @param style number formatter style
   * @return a currency string
   */
  public static final String formatCurrency( String key,
                                             BigDecimal number,
                                             String mask,
                                             boolean withSymbol, int style  )
  {
      int formatStyle = style;
    
    Hashtable ht = ((Hashtable) ContextCache.getContext( key ));
    Locale loc = (Locale) ht.get( XDOFormatterUtil.LOCALE_KEY );
    Hashtable h =
       (Hashtable)ht.get( XDOFormatterUtil.CURRENCY_MASKS_KEY  );

       String userPattern =   "";
       String defaultPattern = "";
       String outputCurrency  = "";



     // FORMAT_TYPE replaces the caller's style only when the context defines a mask for this
     // currency code.
     if (h.get(mask) != null) {
       userPattern =  h.get(mask).toString();
        formatStyle = (Integer)h.get("FORMAT_TYPE");

     }

     // A table that does not hold exactly two characters is passed as null, so the formatter uses
     // the separators of the locale.
     char[] nfc = (char[])(char[])ht.get( NF_CHARACTER_KEY );
     if (nfc !=null && nfc.length != 2)
         nfc = null;


    // With a symbol, the Microsoft-style pattern from FormatMaskUtil is used whatever the caller's
    // style, refined by the user mask when one was found.
    if (withSymbol){
     defaultPattern = FormatMaskUtil.getCurrencyFormatWithSymbol(11, mask, loc);

      if (userPattern != ""){
          defaultPattern = FormatMaskUtil.getCurrencyFormatWithSymbol(11, mask, loc, formatStyle, userPattern);
   }

      outputCurrency =
      ((NumberFormatter) ht.get( XDOFormatterUtil.NUMBER_FORMATTER_KEY )).format(
               number, 11,
              defaultPattern, nfc);

   }else{
     outputCurrency =
     ((NumberFormatter) ht.get( XDOFormatterUtil.NUMBER_FORMATTER_KEY )).format(
       number, formatStyle, getMaskByCurrencyCode(ht, mask), nfc);
   }
    return outputCurrency;
  }

  private static final String getMaskByCurrencyCode( Hashtable ctx, String mask )
  {
    Hashtable currencyMasks =
        (Hashtable) ctx.get( CURRENCY_MASKS_KEY );
    // An unknown code falls back to FM9G990D00; in en-US, 1234.5 becomes "1,234.50".
    String currencyMask = DEFAULT_CURRENCY_MASK;
    if ( currencyMasks != null
      && currencyMasks.containsKey( mask ) )
      currencyMask = (String) currencyMasks.get( mask );
    return currencyMask;
  }


  /** Get the initFormatter expression for xsl:variable creation in the
   * xslt
   *
   * @return the initFormatter expression
   * @see #initFormatter
   */
  public static final String getInitFormatterExpression()
  {
    StringBuffer sb = new StringBuffer( 100 );
    // The variables follow the order of initFormatter's parameters after key: context, locale,
    // timezone, calendar, date overrides, currency masks, separators.
    sb.append( "xdoxslt:set_xslt_locale" )
      .append( "($" ).append( "_XDOCTX" )
      .append( ", $" ).append( "_XDOLOCALE" )
      .append( ", $" ).append( "_XDOTIMEZONE" )
      .append( ", $" ).append( "_XDOCALENDAR" )
      .append( ", $" ).append( "_XDODFOVERRIDE" )
      .append( ", $" ).append( "_XDOCURMASKS" )
      .append( ", $" ).append( "_XDONFSEPARATORS" )
      .append( ")" );
    return sb.toString();
  }

  /** Create a new Date formatting Element using some or all of the original attributes
   *
   * @param doc - the xsl stylesheet
   * @param orig the original element
   * @return the new Element
   */
  public static final Element createFormatDateElement( XMLDocument doc, Element orig )
  {
      return FOTemplate.createXSLValueOfElement(doc,
          XDOFormatterUtil.constructSelectStatement( "xdoxslt:xdo_format_date",
              orig.getAttribute( "select" ),
              orig.getAttribute( "mask" ),
              orig.getAttribute( "timezone" ), null ));
  }
  
    /**
    * Create a new Date formatting Element using some or all of the 
    * original attributes and calendar attributes.
    *
    * @param doc - the xsl stylesheet
    * @param orig the original element <?format-date-c:...?>
    * @return the new Element
    */
  public static final Element 
  createFormatDateAndCalendarElement( XMLDocument doc, Element orig )
  {
      
      return FOTemplate.createXSLValueOfElement(doc, 
          XDOFormatterUtil.constructSelectStatement( "xdoxslt:xdo_format_date_c",
              orig.getAttribute( "select" ),
              orig.getAttribute( "mask" ),
              orig.getAttribute( "timezone" ),
              orig.getAttribute( "calendar" )) );
  }


  /** Create a new Number formatting Element using some or all of the original attributes
   *
   * @param doc - the xsl stylesheet
   * @param orig the original element
   * @return the new Element
   */
  public static final Element createFormatNumberElement( XMLDocument doc, Element orig )
  {
      return FOTemplate.createXSLValueOfElement(doc, 
                          XDOFormatterUtil.constructSelectStatement( "xdoxslt:xdo_format_number",
                          orig.getAttribute( "select" ),
                          orig.getAttribute( "mask" ),
                          "", null ));
  }


  /**
   * Create a new Currency formatting Element using some or all of the original attributes
   *
   * @param doc - the xsl stylesheet
   * @param orig the original element
   * @return the new Element
   */
  public static final Element createFormatCurrencyElement( XMLDocument doc, Element orig )
  {
    // An absent display-symbol attribute reaches the select statement as ''.
    String displaySymbol = orig.getAttribute( "display-symbol" );

    return FOTemplate.createXSLValueOfElement(doc,
                      XDOFormatterUtil.constructSelectStatement( "xdoxslt:xdo_format_currency",
                      orig.getAttribute("select"), orig.getAttribute( "mask" ),
                      "", displaySymbol ));

  }


  /** This parses the date format string into a hashtable of date style integer keys
   * and mask string values.
   * @param dfoverride delimited format name:mask[;name:mask...]
   * @return the Hashtable of override masks.
   */
  private static final Hashtable parseOverrideValues( String dfoverride )
  {
     StringTokenizer st = new StringTokenizer( dfoverride, ";" );
     Hashtable ht = new Hashtable( DATE_FORMAT_MAP.size() );
     while ( st.hasMoreTokens() )
     {
        String t = st. nextToken();
        // Names must match DATE_FORMAT_MAP keys exactly, upper case included; unknown names are
        // dropped. Example: "SHORT:MM/dd/yyyy;LONG_TIME:HH:mm:ss" maps 10 and 22 to their masks,
        // and the colons inside the second mask are kept.
        int i = t.indexOf( ":" );
        if ( i > 0 )
        {
           String k = t.substring( 0, i ).trim();
           String v = t.substring( i+1, t.length() ).trim();
           if (DATE_FORMAT_MAP.containsKey( k ))
              ht.put( DATE_FORMAT_MAP.get( k ), v );
        }
     }
    return ht;
  }


  /** This parses the currency format string into a hashtable of currency codes and formats
   * @param cmasks key-value pairs with no prefix or "O|" start for Oracle or "M|" start for Microsoft.
   * @return the Hashtable of override masks.
   */
  private static final Hashtable parseCurrencyMaskValues( String cmasks )
  {
    StringTokenizer st = null;
    String currencyMasks = cmasks;
    Hashtable ht = null;
    int formatType = 10;

    // The substring keeps the leading "|", which StringTokenizer treats as a delimiter and skips.
    // Example: "O|USD:FM9G990D00|EUR:FM9G990D00" yields the tokens "USD:FM9G990D00" and
    // "EUR:FM9G990D00". Without a prefix, pairs are separated by ";" instead.
    if(currencyMasks.startsWith("M|")){
        ht = FormatMaskUtil.getCurrencyFormats(11);
        currencyMasks = currencyMasks.substring(1,currencyMasks.length());
        st = new StringTokenizer(currencyMasks, "|");
        formatType = 11;
    }else if(cmasks.startsWith("O|")){
        ht = FormatMaskUtil.getCurrencyFormats(10);
        currencyMasks = currencyMasks.substring(1,currencyMasks.length());
        st = new StringTokenizer(currencyMasks, "|");
    }else{
        ht = FormatMaskUtil.getCurrencyFormats(10);
        st = new StringTokenizer(currencyMasks, ";");
    }

    // User pairs are added to a copy of the FormatMaskUtil table only when there are any; a user
    // code replaces a default with the same code.
    if ( ht == null )
     {
        ht = new Hashtable( st.countTokens() );
     }
     else
        if ( st.hasMoreTokens() )
           ht= (Hashtable)ht.clone();
     // FORMAT_TYPE shares the table with the currency codes: 10 for Oracle-style masks, 11 for
     // "M|".
     ht.put( "FORMAT_TYPE", formatType);
    while ( st.hasMoreTokens() )
     {
        String t = st. nextToken();
        // Only the first ":" splits a pair, so a mask may itself contain ":"; a token with no key
        // before a ":" is skipped.
        int i = t.indexOf( ":" );
        if ( i > 0 )
        {
           String k = t.substring( 0, i ).trim();
           String v = t.substring( i+1, t.length() ).trim();
           ht.put( k, v );
        }
     }
    return ht;
  }


  private static final char[] parseNFCharacters( String nfc )
  {
    // Only the first two characters are used; more are ignored, fewer give NFC_NONE.
    if (nfc == null || nfc.length() < 2 )
      return NFC_NONE;
    return new char[] { nfc.charAt( 0 ), nfc.charAt( 1 ) };
  }

  /**
   * Get the i18n calendar for the given calendar name, Gregorian if unknown.
   * @param calstring
   * @return the calendar
   */
  private static final Calendar getCalendar(String calstring)
  {
    // Unknown names give the Gregorian calendar (id 0).
    if ( CALENDAR_MAP.containsKey( calstring ))
    {
      return Calendar.getInstance( ((Integer)CALENDAR_MAP.get( calstring )).intValue() );
    }
    else
    {
      return Calendar.getInstance(0);
    }
  }


  private static final int getCalendarIdThruReflection(String calstring)
  {
    try
    {
      Field field = Calendar.class.getField(calstring);
      if(field==null) return -1;
      return field.getInt(null);
    }
    catch(Exception e){}
    return -1;
  }



  private static final Calendar getCalendar(String key, String calstring)
  {
    Calendar result = null;
    if ( CALENDAR_MAP.containsKey( calstring ))
    {
      result = Calendar.getInstance( ((Integer)CALENDAR_MAP.get( calstring )).intValue() );
    }
    else
    {
      // A name outside CALENDAR_MAP is tried as a public static int field of Calendar; if that
      // fails, the context calendar is used, and Gregorian if there is none.
      int calid = getCalendarIdThruReflection(calstring);
      if(calid<0)
      {
        // calid could not be resolved - using the previous calendar in cache
        result = (Calendar)getContextByKey( key, CALENDAR_KEY  );
      }
      else
      {
        // add the new calendar value to the cache
        synchronized(CALENDAR_MAP)
        {
          Integer calido = new Integer(calid);
          if(!CALENDAR_MAP.containsKey(calido))
          {
            CALENDAR_MAP.put(calstring, calido);
          }
        }
        result = Calendar.getInstance(calid);
      }
    }

    if(result==null)  result = Calendar.getInstance(0);

    return result;
  }



  /** the xsl:attribute/select value. Builds the select
   * value. The something like {"xdoxslt:xdo_format_date($_XDOXSLTCTX,<select>, <mask>)}
   *
   * @param funcName
   * @param select
   * @param mask
   * @param tz
   * @param param3
   * @return the select value
   */
  private static final String constructSelectStatement( String funcName,
                                                        String select, String mask,
                                                        String tz, String param3 )
  {
      StringBuffer sb = new StringBuffer( select.length() + 30 );
      // A non-empty tz picks the "_tz" variant of the function and adds tz as the last argument.
      // Example: ("xdoxslt:xdo_format_date", "DATE", "'LONG'", "'UTC'", null) gives
      // "xdoxslt:xdo_format_date_tz($_XDOXSLTCTX, DATE, 'LONG', 'UTC')".
      sb.append( funcName )
          .append( ( !"".equals( tz ) ) ? "_tz" : "" )
          .append( "($" ).append( "_XDOXSLTCTX" )
          .append( ", " ).append( select );
      if ( mask != null )
      {
          sb.append( ", " );
          // A blank mask is written as '' so the argument positions stay the same; a null mask
          // leaves the argument out.
          if ( mask.trim().length() == 0 )
              sb.append( "''" ); // "Writes the empty string" constant.
        else
              sb.append( mask );
      }
    // A null param3 is left out; DOM getAttribute returns "" for a missing attribute, so callers
    // passing an attribute always get '' or its value here.
    if (param3 != null)
    {
      sb.append(", ");
      if (param3.trim().length() == 0)
        sb.append("''");
      else
        sb.append(param3);
    }
    if (!"".equals(tz))
          sb.append( ", " ).append( tz );
      sb.append( ")" );
      return sb.toString();
  }
  
}
