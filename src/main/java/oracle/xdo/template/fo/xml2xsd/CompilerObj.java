/*
 * Holds a text string together with an ordered list of components (tokens or nested CompilerObj
 * objects) and optional item data; lookups that find nothing on one object follow only the first
 * component downwards.
 */
package oracle.xdo.template.fo.xml2xsd;

import oracle.xdo.common.util.XDOVector;
import oracle.xdo.template.rtf.xpath2.Token;

/**
 * Aggregates a string and the objects (tokens and nested
 * CompilerObj instances) representing discrete bits of info.
 */
public class CompilerObj
{
  String mStr;  
  XDOVector mComponents = new XDOVector (5);

  ItemData[] mItems;

  public CompilerObj (String s)
  {
    mStr = s;
  }
  
  public void setItemData (ItemData[] items)
  {
    mItems = items;
  }

  /**
   * With deep set and no items of its own, the search follows only the first component while it is
   * a CompilerObj; a first component of any other kind yields null.
   */
  public ItemData[] getItemData (boolean deep)
  {
    ItemData [] result = mItems;
    if (result == null && deep && mComponents.size() > 0)
    {
      Object obj = mComponents.elementAt (0);
      if (obj instanceof CompilerObj)
      {
        return ((CompilerObj) obj).getItemData (deep);
      }
    }
    return result;
  }

  public void setText (String s)
  {
    mStr = s;
  }

  public XDOVector getComponents ()
  {
    return mComponents;
  }

  public void addObj (Object obj)
  {
    mComponents.addElement (obj);
  }

  /**
   * Returns the stored text only, not the components.
   */
  public String toString ()
  {
    return mStr;
  }

  /**
   * Returns the first token, descending into nested objects.
   */
  public Token getFirstToken ()
  {
    Token tkn = null;
    if (mComponents.size() > 0)
    {
      Object obj = mComponents.elementAt (0);
      if (obj instanceof CompilerObj)
      {
        tkn = ((CompilerObj) obj).getFirstToken ();
      }
      else if (obj instanceof Token)
      {
        tkn = (Token) obj;
      }
    }
    return tkn;
  }
}
