package oracle.xdo.common.formula2.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * The base of the parse-tree nodes. A node knows its children, the source text it was parsed
 * from, the types it can give, and how to compute its value.
 */
public class SimpleNode
{
  protected int mId;
  protected FormulaParser mParser;
  protected List<SimpleNode> mChildren = new ArrayList<SimpleNode>();
  /** The part of the formula this node was parsed from. */
  protected String mText = "";

  public SimpleNode(int id)
  {
    mId = id;
  }

  public SimpleNode(FormulaParser p, int id)
  {
    this(id);
    mParser = p;
  }

  public void addChild(SimpleNode n)
  {
    mChildren.add(n);
  }

  public int getChildCount()
  {
    return mChildren.size();
  }

  public SimpleNode getChild(int i)
  {
    return mChildren.get(i);
  }

  public void setText(String text)
  {
    mText = text;
  }

  public String getText()
  {
    return mText;
  }

  /** A plain node gives the value of its only child. */
  public FPData computeValue(FPContext context) throws XDORuntimeException
  {
    return mChildren.isEmpty() ? FPData.NULL : getChild(0).computeValue(context);
  }

  /**
   * Validates the children, then checks that this node can give one of the expected types;
   * each failure adds a message to errors.
   */
  public boolean validate(FPContext context, int expectedReturnType, Vector errors)
    throws XDORuntimeException
  {
    boolean ok = true;
    for (int i = 0; i < mChildren.size(); i++)
    {
      ok &= getChild(i).validate(context, FPData.ALL, errors);
    }
    int types = getAllValidReturnTypes();
    if ((types & expectedReturnType) == 0)
    {
      errors.addElement("'" + mText + "' gives " + FPData.typesToString(types) + " where "
                        + FPData.typesToString(expectedReturnType) + " is expected");
      ok = false;
    }
    return ok;
  }

  public int getAllValidReturnTypes()
  {
    return mChildren.isEmpty() ? FPData.ALL : getChild(0).getAllValidReturnTypes();
  }

  public String toString()
  {
    return FormulaParser.NODE_NAMES[mId];
  }
}
