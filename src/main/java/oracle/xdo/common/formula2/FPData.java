package oracle.xdo.common.formula2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import oracle.xdo.XDORuntimeException;

/**
 * An immutable typed value of a formula: a number (held as BigDecimal), a string, a boolean, a
 * date or an array of values, or a null of one of these types.
 */
public final class FPData
{
  // type codes, OR-ed into masks of valid return types
  public static final int NUMERIC = 1;
  public static final int STRING = 2;
  public static final int BOOLEAN = 4;
  public static final int DATE = 8;
  public static final int ARRAY = 16;
  public static final int ALL = NUMERIC | STRING | BOOLEAN | DATE | ARRAY;

  /** A null of no particular type: it is accepted wherever any type is expected. */
  public static final FPData NULL = new FPData(null, ALL);
  public static final FPData NULL_BOOL = new FPData(null, BOOLEAN);
  public static final FPData NULL_NUMERIC = new FPData(null, NUMERIC);
  public static final FPData NULL_STRING = new FPData(null, STRING);
  public static final FPData NULL_TIME = new FPData(null, DATE);

  private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
  private static final Pattern XSD_DATE = Pattern.compile("-?\\d{4,}-\\d\\d-\\d\\d(T.*)?");

  private final Object mValue;
  private final int mType;

  private FPData(Object value, int type)
  {
    mValue = value;
    mType = type;
  }

  public static FPData create(Long val)
  {
    return val == null ? NULL_NUMERIC : new FPData(BigDecimal.valueOf(val.longValue()), NUMERIC);
  }

  /** Doubles that are infinite or not a number give NULL_NUMERIC. */
  public static FPData create(Number val)
  {
    if (val == null)
      return NULL_NUMERIC;
    if (val instanceof BigDecimal)
      return new FPData(val, NUMERIC);
    if (val instanceof BigInteger)
      return new FPData(new BigDecimal((BigInteger) val), NUMERIC);
    if (val instanceof Double || val instanceof Float)
    {
      double d = val.doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        return NULL_NUMERIC;
      return new FPData(new BigDecimal(val.toString()), NUMERIC);
    }
    return new FPData(BigDecimal.valueOf(val.longValue()), NUMERIC);
  }

  public static FPData create(Boolean val)
  {
    return val == null ? NULL_BOOL : new FPData(val, BOOLEAN);
  }

  public static FPData create(String val)
  {
    return val == null ? NULL_STRING : new FPData(val, STRING);
  }

  public static FPData create(Date val)
  {
    return val == null ? NULL_TIME : new FPData(new Date(val.getTime()), DATE);
  }

  /** An array; each element becomes a value by createFromObject. */
  public static FPData create(Object[] val)
  {
    if (val == null)
      return NULL;
    FPData[] items = new FPData[val.length];
    for (int i = 0; i < val.length; i++)
      items[i] = createFromObject(val[i]);
    return new FPData(items, ARRAY);
  }

  /** A value of the type of the object; a string stays a string. */
  public static FPData createFromObject(Object val)
  {
    if (val == null)
      return NULL;
    if (val instanceof FPData)
      return (FPData) val;
    if (val instanceof Number)
      return create((Number) val);
    if (val instanceof String)
      return create((String) val);
    if (val instanceof Boolean)
      return create((Boolean) val);
    if (val instanceof Date)
      return create((Date) val);
    if (val instanceof Object[])
      return create((Object[]) val);
    return create(val.toString());
  }

  /**
   * A value read from text: a number ("65.43"), an XML Schema date or date/time
   * ("2008-04-16T03:36:34+00:00") or else a string.
   */
  public static FPData createFromString(String val)
  {
    if (val == null)
      return NULL_STRING;
    String s = val.trim();
    if (NUMBER.matcher(s).matches())
      return new FPData(new BigDecimal(s.startsWith("+") ? s.substring(1) : s), NUMERIC);
    if (XSD_DATE.matcher(s).matches())
    {
      Date d = parseXsdDate(s, TimeZone.getTimeZone("UTC"));
      if (d != null)
        return create(d);
    }
    return create(val);
  }

  /**
   * Reads an XML Schema date or date/time; one without its own zone is read in tz. Returns null
   * when the text is not one.
   */
  public static Date parseXsdDate(String s, TimeZone tz)
  {
    try
    {
      XMLGregorianCalendar xcal = DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim());
      boolean ownZone = xcal.getTimezone() != DatatypeConstants.FIELD_UNDEFINED;
      return xcal.toGregorianCalendar(ownZone ? null : tz, null, null).getTime();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** The value: BigDecimal, String, Boolean, Date, FPData[] or null. */
  public Object getValue()
  {
    return mValue;
  }

  public int getAllValidReturnTypes()
  {
    return mType;
  }

  public boolean isNull()
  {
    return mValue == null;
  }

  public String getTypeAsString()
  {
    return typesToString(mType);
  }

  /** The names of the types in a mask, such as "NUMERIC|STRING". */
  public static String typesToString(int types)
  {
    if (types == ALL)
      return "ANY";
    StringBuffer sb = new StringBuffer();
    String[] names = { "NUMERIC", "STRING", "BOOLEAN", "DATE", "ARRAY" };
    for (int i = 0; i < names.length; i++)
    {
      if ((types & (1 << i)) != 0)
        sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
    }
    return sb.length() == 0 ? "NONE" : sb.toString();
  }

  /////////////////////// conversions used by the engine ///////////////////////

  /** The number of this value; null for a null. Throws when a string is not a number. */
  public BigDecimal toBigDecimal()
  {
    if (mValue == null)
      return null;
    if (mValue instanceof BigDecimal)
      return (BigDecimal) mValue;
    if (mValue instanceof Boolean)
      return ((Boolean) mValue).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    if (mValue instanceof Date)
      return BigDecimal.valueOf(((Date) mValue).getTime());
    String s = toString().trim();
    if (NUMBER.matcher(s).matches())
      return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
    throw new XDORuntimeException("'" + toString() + "' is not a number");
  }

  /** Null, false, zero, "" and "false" are false; anything else is true. */
  public boolean toBoolean()
  {
    if (mValue == null)
      return false;
    if (mValue instanceof Boolean)
      return ((Boolean) mValue).booleanValue();
    if (mValue instanceof BigDecimal)
      return ((BigDecimal) mValue).signum() != 0;
    if (mValue instanceof String)
      return ((String) mValue).length() > 0 && !"false".equalsIgnoreCase((String) mValue);
    if (mValue instanceof FPData[])
      return ((FPData[]) mValue).length > 0;
    return true;
  }

  /** The date of this value (numbers are milliseconds since 1970); null when it has none. */
  public Date toDate(TimeZone tz)
  {
    if (mValue instanceof Date)
      return (Date) mValue;
    if (mValue instanceof BigDecimal)
      return new Date(((BigDecimal) mValue).longValue());
    if (mValue instanceof String)
      return parseXsdDate((String) mValue, tz);
    return null;
  }

  /** The items of an array value, or this value alone. */
  public FPData[] toArray()
  {
    if (mValue instanceof FPData[])
      return (FPData[]) mValue;
    return new FPData[] { this };
  }

  /**
   * The text of the value: "" for a null, numbers without trailing zeros, dates in XML Schema
   * form in UTC, arrays as {a, b, c}.
   */
  public String toString()
  {
    if (mValue == null)
      return "";
    if (mValue instanceof BigDecimal)
      return toPlain((BigDecimal) mValue);
    if (mValue instanceof Date)
      return formatXsdDate((Date) mValue, TimeZone.getTimeZone("UTC"));
    if (mValue instanceof FPData[])
    {
      StringBuffer sb = new StringBuffer("{");
      FPData[] items = (FPData[]) mValue;
      for (int i = 0; i < items.length; i++)
        sb.append(i > 0 ? ", " : "").append(items[i].toString());
      return sb.append('}').toString();
    }
    return mValue.toString();
  }

  /** A date in XML Schema form (2008-04-16T03:36:34.000+00:00) in the zone tz. */
  public static String formatXsdDate(Date d, TimeZone tz)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    f.setTimeZone(tz);
    String s = f.format(d);
    return s.endsWith("Z") ? s.substring(0, s.length() - 1) + "+00:00" : s;
  }

  private static String toPlain(BigDecimal n)
  {
    if (n.signum() == 0)
      return "0";
    BigDecimal s = n.stripTrailingZeros();
    return (s.scale() < 0 ? s.setScale(0) : s).toPlainString();
  }
}
