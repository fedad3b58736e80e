/*
 * Builds the table of built-in formula functions: a static block registers each one under a
 * lowercase name with its range of argument counts, its result types and a Body lambda, and get
 * looks names up for the parser. The parser calls checkArgumentCount once a call's arguments are
 * parsed and asks getReturnTypes for the type mask. At run time ASTFunction calls compute with one
 * FPParameter per argument, and each body computes only the parameters it needs, so if, nvl,
 * decode, and and or can leave some arguments uncomputed. Shared helpers turn values into text,
 * flatten array arguments and apply rounding modes.
 */
package oracle.xdo.common.formula2.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParameter;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.log.Logger;

/**
 * The functions a formula can call, looked up by name without regard to case.
 *
 * Strings count from 1 (substring, instr), nulls are skipped by the aggregates (sum, min, max,
 * avg) and by concat, and arrays given to the aggregates and to concat count as their items.
 */
final class Functions
{
  /**
   * Mask of every non-array type; getReturnTypes puts it in place of ARRAY in decode's result
   * mask.
   */
  private static final int SCALAR = FPData.NUMERIC | FPData.STRING | FPData.BOOLEAN | FPData.DATE;

  /** Computes a function from its parameters. */
  interface Body
  {
    FPData compute(FPParameter[] a, FPContext c);
  }

  /** One function: its name, how many arguments it takes, and the types it gives. */
  static final class Function
  {
    private final String mName;
    private final int mMin;
    /**
     * Upper argument count; a negative value means there is no upper limit.
     */
    private final int mMax;
    private final int mTypes;
    /** When >= 0, the function gives the types of its arguments from this one on. */
    private final int mUnionFrom;
    private final Body mBody;

    Function(String name, int min, int max, int types, int unionFrom, Body body)
    {
      mName = name;
      mMin = min;
      mMax = max;
      mTypes = types;
      mUnionFrom = unionFrom;
      mBody = body;
    }

    String getName()
    {
      return mName;
    }

    /** Null when n arguments are right, else the message telling what is expected. */
    String checkArgumentCount(int n)
    {
      // With min 2 and max 3 the message says "2 to 3"; with max -1 it says "at least 2"; when min
      // equals max it gives just the number.
      if (n >= mMin && (mMax < 0 || n <= mMax))
        return null;
      String expected = mMax < 0 ? "at least " + mMin : mMin == mMax ? "" + mMin
                                                                     : mMin + " to " + mMax;
      return "function " + mName + " takes " + expected + " argument(s), not " + n;
    }

    int getReturnTypes(List<SimpleNode> args)
    {
      // Functions from def report their fixed mask; union functions OR together the masks of the
      // arguments from mUnionFrom on, so if(c, a, b) with unionFrom 1 gives the types of a and b.
      if (mUnionFrom < 0)
        return mTypes;
      int types = 0;
      for (int i = mUnionFrom; i < args.size(); i++)
        types |= args.get(i).getAllValidReturnTypes();
      // decode's searches are part of the union too, so an array search would put ARRAY in the
      // mask; here it is replaced by SCALAR.
      if ("decode".equals(mName) && (types & FPData.ARRAY) != 0)
        types = (types & ~FPData.ARRAY) | SCALAR;
      // An empty union, such as no arguments past mUnionFrom, is widened to ALL rather than left
      // at 0.
      return types == 0 ? FPData.ALL : types;
    }

    FPData compute(FPParameter[] args, FPContext context)
    {
      return mBody.compute(args, context);
    }
  }

  /**
   * Keys are the lowercase names given in the static block; get lowercases with Locale.ROOT, so
   * lookup does not vary with the default locale.
   */
  private static final Map<String, Function> FUNCTIONS = new HashMap<String, Function>();

  static Function get(String name)
  {
    return FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
  }

  private static void def(String name, int min, int max, int types, Body body)
  {
    FUNCTIONS.put(name, new Function(name, min, max, types, -1, body));
  }

  private static void defUnion(String name, int min, int max, int unionFrom, Body body)
  {
    FUNCTIONS.put(name, new Function(name, min, max, 0, unionFrom, body));
  }

  static
  {
    // Only the chosen branch is computed; with two arguments, a false condition gives FPData.NULL.
    defUnion("if", 2, 3, 1, (a, c) -> a[0].computeValue(c).toBoolean() ? a[1].computeValue(c)
                                       : a.length > 2 ? a[2].computeValue(c) : FPData.NULL);
    // nvl unions from argument 0 because either argument can be the result, and the fallback is
    // computed only when the first is null.
    defUnion("nvl", 2, 2, 0, (a, c) -> {
      FPData v = a[0].computeValue(c);
      return v.isNull() ? a[1].computeValue(c) : v;
    });
    // Unions from argument 1 on, so searches as well as results and the default count toward
    // decode's types.
    defUnion("decode", 2, -1, 1, Functions::decode);
    defUnion("setv", 2, 2, 1, (a, c) -> {
      // The value is computed first, stored in the variable and also returned, so setv can sit
      // inside a larger formula.
      FPData v = a[1].computeValue(c);
      a[0].getVariable().setValue(v);
      return v;
    });

    // The aggregates work on the flattened, null-free list of all arguments; sum and avg share one
    // helper, and min and max share another.
    def("sum", 1, -1, FPData.NUMERIC, (a, c) -> sum(flatten(a, c), false));
    def("avg", 1, -1, FPData.NUMERIC, (a, c) -> sum(flatten(a, c), true));
    def("min", 1, -1, FPData.NUMERIC, (a, c) -> extreme(flatten(a, c), -1));
    def("max", 1, -1, FPData.NUMERIC, (a, c) -> extreme(flatten(a, c), 1));
    // HALF_UP sends 2.5 to 3 and -2.5 to -3, CEILING rounds toward positive infinity, and FLOOR
    // rounds toward negative infinity.
    def("round", 1, 2, FPData.NUMERIC, (a, c) -> scale(a, c, RoundingMode.HALF_UP));
    def("ceiling", 1, 2, FPData.NUMERIC, (a, c) -> scale(a, c, RoundingMode.CEILING));
    def("floor", 1, 2, FPData.NUMERIC, (a, c) -> scale(a, c, RoundingMode.FLOOR));
    def("number", 1, 1, FPData.NUMERIC, Functions::number);
    def("length", 1, 1, FPData.NUMERIC, (a, c) -> {
      FPData v = a[0].computeValue(c);
      if (v.isNull())
        return FPData.NULL_NUMERIC;
      // An array counts its items; any other value counts the characters of its text, with dates
      // in the context zone's XML Schema form.
      int n = v.getValue() instanceof FPData[] ? v.toArray().length : text(v, c).length();
      return FPData.create(Long.valueOf(n));
    });
    def("instr", 2, 2, FPData.NUMERIC, (a, c) -> {
      FPData s = a[0].computeValue(c);
      FPData sub = a[1].computeValue(c);
      if (s.isNull() || sub.isNull())
        return FPData.NULL_NUMERIC;
      // indexOf gives -1 when there is no match, so the 1-based result is 0 then; instr("abc",
      // "c") gives 3.
      return FPData.create(Long.valueOf(text(s, c).indexOf(text(sub, c)) + 1));
    });

    def("substring", 2, 3, FPData.STRING, Functions::substring);
    def("replace", 2, 3, FPData.STRING, (a, c) -> {
      FPData s = a[0].computeValue(c);
      FPData from = a[1].computeValue(c);
      FPData to = a.length > 2 ? a[2].computeValue(c) : FPData.NULL_STRING;
      if (s.isNull())
        return FPData.NULL_STRING;
      // An empty search returns the text unchanged, because String.replace with "" would insert
      // the replacement between every character.
      if (from.isNull() || text(from, c).length() == 0)
        return FPData.create(text(s, c));
      return FPData.create(text(s, c).replace(text(from, c), text(to, c)));
    });
    def("trim", 1, 1, FPData.STRING, (a, c) -> trim(a, c, true, true));
    def("ltrim", 1, 1, FPData.STRING, (a, c) -> trim(a, c, true, false));
    def("rtrim", 1, 1, FPData.STRING, (a, c) -> trim(a, c, false, true));
    def("concat", 1, -1, FPData.STRING, (a, c) -> {
      StringBuffer sb = new StringBuffer();
      // flatten removes nulls and array nesting, so concat({"a", null}, "b") gives "ab".
      for (FPData v : flatten(a, c))
        sb.append(text(v, c));
      return FPData.create(sb.toString());
    });
    def("string", 1, 1, FPData.STRING, (a, c) -> FPData.create(text(a[0].computeValue(c), c)));
    def("format_number", 2, 3, FPData.STRING, (a, c) -> {
      BigDecimal n = a[0].computeValue(c).toBigDecimal();
      if (n == null)
        return FPData.NULL_STRING;
      // A missing or null second or third argument reaches formatNumber as null.
      return FPData.create(c.formatNumber(n, optText(a, 1, c), optText(a, 2, c)));
    });
    def("format_date", 1, 3, FPData.STRING, (a, c) -> {
      FPData d = a[0].computeValue(c);
      if (d.isNull())
        return FPData.NULL_STRING;
      // A Date goes straight to the context; any other value is passed as its text to the String
      // overload.
      if (d.getValue() instanceof Date)
        return FPData.create(c.formatDate((Date) d.getValue(), optText(a, 1, c), optText(a, 2, c)));
      return FPData.create(c.formatDate(text(d, c), optText(a, 1, c), optText(a, 2, c)));
    });

    def("date", 1, 2, FPData.DATE, Functions::date);
    def("sysdate", 0, 0, FPData.DATE, (a, c) -> FPData.create(new Date()));

    def("and", 1, -1, FPData.BOOLEAN, (a, c) -> {
      // Arguments are computed left to right and the loop stops at the first false, so later ones
      // are never computed; or stops at the first true in the same way.
      for (FPParameter p : a)
        if (!p.computeValue(c).toBoolean())
          return FPData.create(Boolean.FALSE);
      return FPData.create(Boolean.TRUE);
    });
    def("or", 1, -1, FPData.BOOLEAN, (a, c) -> {
      for (FPParameter p : a)
        if (p.computeValue(c).toBoolean())
          return FPData.create(Boolean.TRUE);
      return FPData.create(Boolean.FALSE);
    });
    def("not", 1, 1, FPData.BOOLEAN,
        (a, c) -> FPData.create(Boolean.valueOf(!a[0].computeValue(c).toBoolean())));
  }

  /** The text of a value; dates are written in the context's zone. */
  private static String text(FPData v, FPContext c)
  {
    // Dates use the XML Schema form in the context time zone; every other value uses FPData's own
    // toString.
    if (v.getValue() instanceof Date)
      return FPData.formatXsdDate((Date) v.getValue(), c.getTimeZone());
    return v.toString();
  }

  /** The text of argument i, or null when it is missing or null. */
  private static String optText(FPParameter[] a, int i, FPContext c)
  {
    if (a.length <= i)
      return null;
    FPData v = a[i].computeValue(c);
    return v.isNull() ? null : text(v, c);
  }

  private static List<FPData> flatten(FPParameter[] a, FPContext c)
  {
    List<FPData> out = new ArrayList<FPData>();
    for (FPParameter p : a)
      addItems(p.computeValue(c), out);
    return out;
  }

  /**
   * Arrays are walked recursively in order, and nulls are dropped at every depth: the arguments
   * {1, {2, null}} and 3 flatten to 1, 2, 3.
   */
  private static void addItems(FPData v, List<FPData> out)
  {
    if (v.getValue() instanceof FPData[])
    {
      for (FPData item : v.toArray())
        addItems(item, out);
    }
    else if (!v.isNull())
    {
      out.add(v);
    }
  }

  private static FPData sum(List<FPData> values, boolean average)
  {
    // No non-null values, as with sum(null), give a numeric null rather than 0.
    if (values.isEmpty())
      return FPData.NULL_NUMERIC;
    BigDecimal total = BigDecimal.ZERO;
    for (FPData v : values)
      total = total.add(v.toBigDecimal());
    // DECIMAL128 keeps 34 digits, so a non-terminating quotient such as 5 / 3 for avg(1, 2, 2)
    // does not throw ArithmeticException.
    if (average)
      total = total.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128);
    return FPData.create(total);
  }

  private static FPData extreme(List<FPData> values, int sign)
  {
    // sign -1 selects the minimum and 1 the maximum; the first value seeds best, ties keep the
    // earlier value, and the winner is returned as given, not converted.
    FPData best = FPData.NULL_NUMERIC;
    for (FPData v : values)
    {
      if (best.isNull() || ASTBinaryOp.compare(v, best) * sign > 0)
        best = v;
    }
    return best;
  }

  /** round, ceiling, floor to the given number of decimals (0 when left out; may be negative). */
  private static FPData scale(FPParameter[] a, FPContext c, RoundingMode mode)
  {
    BigDecimal n = a[0].computeValue(c).toBigDecimal();
    BigDecimal places = a.length > 1 ? a[1].computeValue(c).toBigDecimal() : BigDecimal.ZERO;
    if (n == null || places == null)
      return FPData.NULL_NUMERIC;
    // Negative places round left of the point: round(1234.5, -2) gives 1.2E+3 at scale -2, which
    // is reset to scale 0 as 1200; round(2.345, 2) gives 2.35.
    BigDecimal r = n.setScale(places.intValue(), mode);
    return FPData.create(r.scale() < 0 ? r.setScale(0) : r);
  }

  private static FPData number(FPParameter[] a, FPContext c)
  {
    FPData v = a[0].computeValue(c);
    try
    {
      // A value that makes toBigDecimal throw XDORuntimeException has its message logged at level
      // 4 and yields a numeric null.
      return FPData.create(v.toBigDecimal());
    }
    catch (XDORuntimeException e)
    {
      Logger.log(e.getMessage(), 4);
      return FPData.NULL_NUMERIC;
    }
  }

  /**
   * substring(s, start [, length]): start counts from 1, and from the end when negative (0 is
   * taken as 1); a start past the end or a length below 1 gives "".
   */
  private static FPData substring(FPParameter[] a, FPContext c)
  {
    FPData s = a[0].computeValue(c);
    BigDecimal start = a[1].computeValue(c).toBigDecimal();
    BigDecimal len = a.length > 2 ? a[2].computeValue(c).toBigDecimal() : null;
    // A null string, a null start, or a length that is given but null all give a null string
    // rather than "".
    if (s.isNull() || start == null || (a.length > 2 && len == null))
      return FPData.NULL_STRING;
    String str = text(s, c);
    int n = str.length();
    int st = start.intValue();
    if (st == 0)
      st = 1;
    // A negative start counts back from the end: substring("hello", -3) sets st to 5 - 3 + 1 = 3
    // and gives "llo".
    if (st < 0)
      st = n + st + 1;
    if (st < 1 || st > n || (len != null && len.intValue() < 1))
      return FPData.create("");
    // The end is clamped to the length in long arithmetic, so a huge length cannot overflow:
    // substring("hello", 2, 3) ends at 1 + 3 = 4 and gives "ell".
    int end = len == null ? n : (int) Math.min(n, (long) st - 1 + len.intValue());
    return FPData.create(str.substring(st - 1, end));
  }

  private static FPData trim(FPParameter[] a, FPContext c, boolean left, boolean right)
  {
    FPData v = a[0].computeValue(c);
    if (v.isNull())
      return FPData.NULL_STRING;
    String s = text(v, c);
    // Java's \s covers space, tab, newline, vertical tab, form feed and carriage return.
    if (left)
      s = s.replaceAll("^\\s+", "");
    if (right)
      s = s.replaceAll("\\s+$", "");
    return FPData.create(s);
  }

  /**
   * decode(x, search1, result1, search2, result2, ..., [default]). A search may be an array: with
   * an array of results after it, the result at the matching place is given; without one, the
   * place of the match (from 1). Two nulls match. No match and no default give null.
   */
  private static FPData decode(FPParameter[] a, FPContext c)
  {
    FPData x = a[0].computeValue(c);
    int i = 1;
    while (i < a.length)
    {
      FPData search = a[i].computeValue(c);
      // A lone last argument that is not an array is the default, and it is returned without a
      // comparison.
      if (i + 1 >= a.length && !(search.getValue() instanceof FPData[]))
        return search;
      if (search.getValue() instanceof FPData[])
      {
        FPData[] keys = search.toArray();
        // An array search takes the next argument as its results only when that argument is also
        // an array; otherwise the match position is returned, and the next argument is read as a
        // new search.
        FPData results = i + 1 < a.length ? a[i + 1].computeValue(c) : null;
        boolean mapped = results != null && results.getValue() instanceof FPData[];
        // decode('b', {'a','b'}, {10, 20}) gives 20; decode('b', {'a','b'}) gives 2.
        for (int k = 0; k < keys.length; k++)
        {
          if (ASTBinaryOp.isEqual(x, keys[k]))
          {
            if (!mapped)
              return FPData.create(Long.valueOf(k + 1));
            FPData[] res = results.toArray();
            // A results array shorter than the keys gives null for matches past its end.
            return k < res.length ? res[k] : FPData.NULL;
          }
        }
        i += mapped ? 2 : 1;
      }
      else
      {
        // a[i + 1] exists here, because the lone-last case has already returned.
        if (ASTBinaryOp.isEqual(x, search))
          return a[i + 1].computeValue(c);
        i += 2;
      }
    }
    return FPData.NULL;
  }

  /**
   * date(x [, mask]): an XML Schema date or date/time read in the context zone, or, with a mask,
   * a date in a named style (SHORT, MEDIUM, LONG, with _TIME) of the context locale or in a
   * java.text.SimpleDateFormat pattern. Text that does not fit gives a null date.
   */
  private static FPData date(FPParameter[] a, FPContext c)
  {
    FPData v = a[0].computeValue(c);
    // Null becomes the typed date null, and a Date passes through unchanged.
    if (v.isNull() || v.getValue() instanceof Date)
      return v.isNull() ? FPData.NULL_TIME : v;
    if (v.getValue() instanceof BigDecimal)
      return FPData.create(v.toDate(c.getTimeZone()));
    String s = text(v, c);
    String mask = optText(a, 1, c);
    Date d;
    if (mask == null)
    {
      d = FPData.parseXsdDate(s, c.getTimeZone());
    }
    else
    {
      // The mask is upper-cased only to recognise style names; a pattern keeps its case, since in
      // SimpleDateFormat MM means month and mm means minutes.
      DateFormat f = dateFormat(mask.trim().toUpperCase(Locale.ROOT), c.getLocale());
      if (f == null)
        f = new SimpleDateFormat(mask, c.getLocale());
      f.setTimeZone(c.getTimeZone());
      // Strict parsing rejects out-of-range fields, such as a thirteenth month, instead of rolling
      // them over.
      f.setLenient(false);
      try
      {
        String t = s.trim();
        ParsePosition p = new ParsePosition(0);
        // The position form returns null on failure instead of throwing, and text left after the
        // parsed date is also treated as a failure, so both cases end in a null date.
        d = f.parse(t, p);
        if (p.getIndex() < t.length())
          throw new ParseException(t, p.getIndex());
      }
      catch (ParseException e)
      {
        d = null;
      }
    }
    if (d == null)
      Logger.log("'" + s + "' is not a date" + (mask == null ? "" : " of the form " + mask), 4);
    return FPData.create(d);
  }

  private static DateFormat dateFormat(String style, Locale locale)
  {
    // Only the prefix is tested for the style and only the suffix for the time, so MEDIUM_TIME_TZ
    // gives the same formatter as MEDIUM_TIME, using one style for both date and time.
    int s = style.startsWith("SHORT") ? DateFormat.SHORT : style.startsWith("MEDIUM")
            ? DateFormat.MEDIUM : style.startsWith("LONG") ? DateFormat.LONG : -1;
    if (s < 0)
      return null;
    if (style.endsWith("_TIME") || style.endsWith("_TIME_TZ"))
      return DateFormat.getDateTimeInstance(s, s, locale);
    return DateFormat.getDateInstance(s, locale);
  }
}
