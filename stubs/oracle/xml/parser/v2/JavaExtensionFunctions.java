/*
 * Part of the replacement for an outside XML parser library that no package registry serves.
 * Stylesheets call public static Java methods through namespaces of the form
 * http://www.oracle.com/XSL/Transform/java/<class name>; Saxon-HE (net.sf.saxon:Saxon-HE) makes no
 * reflexive calls, so this class registers one integrated extension function per public static
 * method name of each class such a namespace names (the overload is chosen by arity and argument
 * types at call time).
 */
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers the Java extension functions a stylesheet's namespaces name.
 */
public class JavaExtensionFunctions
{
  /** Namespace prefix of Java extension classes. */
  public static final String JAVA_NS = "http://www.oracle.com/XSL/Transform/java/";

  private static final Map<Processor, Set<String>> sRegistered =
    new java.util.WeakHashMap<Processor, Set<String>>();

  /**
   * Registers with the processor the functions of every class named by a namespace declared in
   * the stylesheet (a DOM node, searched with its descendants).  Unknown classes are skipped.
   */
  public static void registerFor(Processor processor, Node stylesheet)
  {
    Set<String> uris = new HashSet<String>();
    collect(stylesheet, uris);
    for (String uri : uris)
      register(processor, uri);
  }

  /**
   * Registers the public static methods of the class named by the namespace URI (which starts
   * with JAVA_NS), once per processor.
   */
  public static synchronized void register(Processor processor, String namespaceURI)
  {
    Set<String> done = sRegistered.get(processor);
    if (done == null)
    {
      done = new HashSet<String>();
      sRegistered.put(processor, done);
    }
    if (!namespaceURI.startsWith(JAVA_NS) || !done.add(namespaceURI))
      return;
    Class<?> cls;
    try
    {
      cls = Class.forName(namespaceURI.substring(JAVA_NS.length()));
    }
    catch (ClassNotFoundException e)
    {
      return;
    }
    Map<String, List<Method>> byName = new HashMap<String, List<Method>>();
    for (Method m : cls.getMethods())
    {
      // Only public static methods become functions here, with the overload picked by arity and a
      // type score. Oracle's XSLT processor also reaches constructors through the function name
      // new, and instance methods that take the object as their first argument. Neither is
      // registered here, so stylesheets that call them find no matching function.
      if (Modifier.isStatic(m.getModifiers()))
        byName.computeIfAbsent(m.getName(), k -> new ArrayList<Method>()).add(m);
    }
    for (Map.Entry<String, List<Method>> e : byName.entrySet())
      processor.registerExtensionFunction(new Definition(namespaceURI, e.getKey(), e.getValue()));
  }

  private static void collect(Node node, Set<String> uris)
  {
    if (node.getAttributes() != null)
    {
      for (int i = 0; i < node.getAttributes().getLength(); i++)
      {
        Node a = node.getAttributes().item(i);
        if (a.getNodeName().startsWith("xmlns") && a.getNodeValue().startsWith(JAVA_NS))
          uris.add(a.getNodeValue());
      }
    }
    if (node.getNamespaceURI() != null && node.getNamespaceURI().startsWith(JAVA_NS))
      uris.add(node.getNamespaceURI());
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      collect(c, uris);
  }

  /**
   * One function name of a class, covering the arities of its overloads.
   */
  private static class Definition extends ExtensionFunctionDefinition
  {
    private final StructuredQName mName;
    private final List<Method> mMethods;
    private final int mMin;
    private final int mMax;

    Definition(String uri, String name, List<Method> methods)
    {
      mName = new StructuredQName("", uri, name);
      mMethods = methods;
      int min = Integer.MAX_VALUE;
      int max = 0;
      for (Method m : methods)
      {
        min = Math.min(min, m.getParameterCount());
        max = Math.max(max, m.getParameterCount());
      }
      mMin = min;
      mMax = max;
    }

    public StructuredQName getFunctionQName()
    {
      return mName;
    }

    public int getMinimumNumberOfArguments()
    {
      return mMin;
    }

    public int getMaximumNumberOfArguments()
    {
      return mMax;
    }

    public SequenceType[] getArgumentTypes()
    {
      SequenceType[] types = new SequenceType[mMax];
      java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
      return types;
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes)
    {
      return SequenceType.ANY_SEQUENCE;
    }

    public boolean hasSideEffects()
    {
      return true;
    }

    public ExtensionFunctionCall makeCallExpression()
    {
      return new ExtensionFunctionCall()
      {
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException
        {
          return invoke(context, arguments);
        }
      };
    }

    private Sequence invoke(XPathContext context, Sequence[] arguments) throws XPathException
    {
      GroundedValue[] args = new GroundedValue[arguments.length];
      for (int i = 0; i < args.length; i++)
        args[i] = arguments[i].materialize();
      Method best = null;
      int bestScore = -1;
      for (Method m : mMethods)
      {
        if (m.getParameterCount() != args.length)
          continue;
        int score = score(m.getParameterTypes(), args);
        if (score > bestScore)
        {
          best = m;
          bestScore = score;
        }
      }
      if (best == null)
        throw new XPathException("No method " + mName.getLocalPart() + " with " + args.length
                                 + " arguments in " + mName.getURI());
      Object[] values = new Object[args.length];
      Class<?>[] types = best.getParameterTypes();
      for (int i = 0; i < args.length; i++)
        values[i] = toJava(args[i], types[i]);
      try
      {
        return toXPath(best.invoke(null, values), context);
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getTargetException();
        throw new XPathException(mName.getLocalPart() + ": " + t, t);
      }
      catch (IllegalAccessException e)
      {
        throw new XPathException(e);
      }
    }
  }

  /**
   * How well the arguments fit the parameter types: -1 when a wrapped Java object does not fit,
   * otherwise higher for closer matches.
   */
  private static int score(Class<?>[] types, GroundedValue[] args)
  {
    int score = 0;
    for (int i = 0; i < types.length; i++)
    {
      Item first = args[i].head();
      Class<?> t = box(types[i]);
      if (first instanceof ObjectValue)
      {
        Object o = ((ObjectValue<?>) first).getObject();
        if (!t.isInstance(o))
          return -1;
        score += t == Object.class ? 1 : 3;
      }
      else if (first instanceof NodeInfo && (Node.class.isAssignableFrom(t)
                                             || NodeList.class.isAssignableFrom(t)))
        score += 3;
      else if (first instanceof NumericValue && Number.class.isAssignableFrom(t))
        score += 3;
      else if (first instanceof BooleanValue && t == Boolean.class)
        score += 3;
      else if (t == String.class)
        score += 2;
      else if (Node.class.isAssignableFrom(t) || NodeList.class.isAssignableFrom(t))
        return -1;
      else
        score += 1;
    }
    return score;
  }

  private static Class<?> box(Class<?> t)
  {
    if (!t.isPrimitive())
      return t;
    if (t == int.class)
      return Integer.class;
    if (t == long.class)
      return Long.class;
    if (t == double.class)
      return Double.class;
    if (t == float.class)
      return Float.class;
    if (t == boolean.class)
      return Boolean.class;
    if (t == short.class)
      return Short.class;
    if (t == byte.class)
      return Byte.class;
    return Character.class;
  }

  private static Object toJava(GroundedValue value, Class<?> type) throws XPathException
  {
    Class<?> t = box(type);
    Item first = value.head();
    if (first instanceof ObjectValue)
      return ((ObjectValue<?>) first).getObject();
    if (NodeList.class.isAssignableFrom(t))
    {
      XMLNodeList list = new XMLNodeList();
      for (int i = 0; i < value.getLength(); i++)
      {
        if (value.itemAt(i) instanceof NodeInfo)
          list.add(NodeOverNodeInfo.wrap((NodeInfo) value.itemAt(i)));
      }
      return list;
    }
    if (Node.class.isAssignableFrom(t))
      return first instanceof NodeInfo ? NodeOverNodeInfo.wrap((NodeInfo) first) : null;
    if (t == Boolean.class)
      return first instanceof BooleanValue ? ((BooleanValue) first).getBooleanValue()
                                           : ExpressionTool.effectiveBooleanValue(value.iterate());
    String s = first == null ? "" : first.getStringValue();
    if (t == String.class)
      return s;
    if (t == Character.class)
      return s.length() > 0 ? s.charAt(0) : (type.isPrimitive() ? '\0' : null);
    if (Number.class.isAssignableFrom(t))
    {
      if (first == null || s.trim().length() == 0)
        return type.isPrimitive() ? toNumber(t, BigDecimal.ZERO) : null;
      BigDecimal d;
      try
      {
        d = new BigDecimal(s.trim());
      }
      catch (NumberFormatException e)
      {
        if (t == Double.class || t == Float.class)
          return toNumber(t, null);
        throw new XPathException("Not a number: " + s);
      }
      return toNumber(t, d);
    }
    if (first == null)
      return null;
    if (first instanceof NodeInfo)
      return NodeOverNodeInfo.wrap((NodeInfo) first);
    if (first instanceof BooleanValue)
      return ((BooleanValue) first).getBooleanValue();
    if (first instanceof NumericValue)
      return ((NumericValue) first).getDoubleValue();
    return s;
  }

  private static Number toNumber(Class<?> t, BigDecimal d)
  {
    if (t == Double.class)
      return d == null ? Double.NaN : d.doubleValue();
    if (t == Float.class)
      return d == null ? Float.NaN : d.floatValue();
    if (t == Integer.class)
      return d.intValue();
    if (t == Long.class)
      return d.longValue();
    if (t == Short.class)
      return d.shortValue();
    if (t == Byte.class)
      return d.byteValue();
    if (t == BigInteger.class)
      return d.toBigInteger();
    return d;
  }

  private static Sequence toXPath(Object o, XPathContext context) throws XPathException
  {
    if (o == null)
      return EmptySequence.getInstance();
    if (o instanceof String)
      return new StringValue((String) o);
    if (o instanceof Boolean)
      return BooleanValue.get((Boolean) o);
    if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
      return Int64Value.makeIntegerValue(((Number) o).longValue());
    if (o instanceof Double || o instanceof Float)
      return new DoubleValue(((Number) o).doubleValue());
    if (o instanceof BigDecimal)
      return new BigDecimalValue((BigDecimal) o);
    if (o instanceof BigInteger)
      return IntegerValue.makeIntegerValue((BigInteger) o);
    if (o instanceof Node)
      return toNode((Node) o, context);
    if (o instanceof NodeList)
    {
      NodeList list = (NodeList) o;
      List<Item> items = new ArrayList<Item>();
      for (int i = 0; i < list.getLength(); i++)
        items.add(toNode(list.item(i), context));
      return SequenceExtent.makeSequenceExtent(items);
    }
    return new ObjectValue<Object>(o);
  }

  /**
   * A copy of a DOM node as an XPath node: the document node for a document or fragment, else
   * the copied node.
   */
  private static NodeInfo toNode(Node node, XPathContext context) throws XPathException
  {
    NodeInfo doc = context.getConfiguration().buildDocumentTree(new DOMSource(node)).getRootNode();
    short type = node.getNodeType();
    if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
      return doc;
    AxisIterator it = doc.iterateAxis(net.sf.saxon.om.AxisInfo.CHILD);
    NodeInfo child = it.next();
    return child == null || child.getNodeKind() == Type.DOCUMENT ? doc : child;
  }
}
