package oracle.xdo.template.online.model.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Names shared by the table and crosstab modelers and presenters: the model and render kinds, the
 * element names of the model tree (R0, C0, d0..dn, m) and the style class names of its cells.
 */
public interface TagDef
{
  /** model kinds */
  int TABLE = 1;
  int CROSSTAB = 2;

  /** render kinds */
  int FO = 1;
  int HTML = 2;
  int XML_DATA = 3;

  /** deepest level the name tables below cover */
  int MAX_LEVEL = 32;

  /** row and column cube roots: R0.., C0.. */
  String[] RCUBE = Names.make("R", MAX_LEVEL);
  String[] CCUBE = Names.make("C", MAX_LEVEL);
  /** dimension levels: d0, d1, .. */
  String[] D = Names.make("d", MAX_LEVEL);
  /** measure cells, read by position as m[n] */
  String[] M = Names.make("m", 0, MAX_LEVEL);

  /** style classes (the leading '.' is dropped where a class attribute is written) */
  String[] MC = Names.make(".MC", MAX_LEVEL);
  String[] MSTC = Names.make(".MSTC", MAX_LEVEL);
  String[] MGTC = Names.make(".MGTC", MAX_LEVEL);
  String[] MSTR = Names.make(".MSTR", MAX_LEVEL);
  String[] MGTR = Names.make(".MGTR", MAX_LEVEL);
  String[] ML = Names.make(".ML", MAX_LEVEL);
  String[] MSTL = Names.make(".MSTL", MAX_LEVEL);
  String[] MGTL = Names.make(".MGTL", MAX_LEVEL);
  /** style keys of the row and column total headers */
  String[] RTPRPT = Names.make(".RTP", MAX_LEVEL);
  String[] CTPRPT = Names.make(".CTP", MAX_LEVEL);

  /** condition operator of a template to the operator token of the model (BETWEEN and MOD
   *  are set by the modelers themselves) */
  Map<String,String> OPERATOR_MAP = Names.operators();

  /**
   * Builds the name tables.
   */
  final class Names
  {
    private Names()
    {
    }

    static String[] make(String prefix, int n)
    {
      String[] a = new String[n];
      for (int i = 0; i < n; i++)
        a[i] = prefix + i;
      return a;
    }

    static String[] make(String name, int unused, int n)
    {
      String[] a = new String[n];
      java.util.Arrays.fill(a, name);
      return a;
    }

    static Map<String,String> operators()
    {
      Map<String,String> m = new HashMap<String,String>();
      m.put("equal", "EQ");
      m.put("notEqual", "NE");
      m.put("greaterThan", "GT");
      m.put("greaterThanEqual", "GE");
      m.put("lessThan", "LT");
      m.put("lessThanEqual", "LE");
      return m;
    }
  }
}
