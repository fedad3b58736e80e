package oracle.xdo.template.fo.elements;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;

/**
 * A formatting object: its parent and children, its properties, and how far it has been
 * rendered (0 not yet, 1 finished).
 */
public class FOObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  public FOObject mParent;
  public Vector mChildren = new Vector();
  public FOProperties mProperties = new FOProperties();
  public ResumeInfo mResumeInfo = new ResumeInfo();
  private byte mRenderingStatus = 0;

  public FOObject()
  {
  }

  /**
   * Takes the properties and joins the parent's children.
   */
  public void init(FOObject parentObj, SimpleProperties prop)
  {
    mParent = parentObj;
    if (prop != null)
    {
      for (Map.Entry<Object, Object> e : prop.entrySet())
        mProperties.put(e.getKey(), e.getValue());
    }
    if (parentObj != null)
      parentObj.mChildren.addElement(this);
  }

  /**
   * Called when the object's content has all been read; objects that gather their content
   * (instream foreign objects) do it here.
   */
  public void end()
  {
  }

  public boolean isFinishedRendering()
  {
    return mRenderingStatus == 1;
  }

  public void setRenderingStatus(byte status)
  {
    mRenderingStatus = status;
  }

  public byte getRenderingStatus()
  {
    return mRenderingStatus;
  }

  /**
   * @return true when this object or one of its next levels ancestors starts a new page
   * (break-before="page"), so moving it to another page would not give it more room
   */
  public boolean parentsHasBreakBeforePage(int levels)
  {
    FOObject o = this;
    for (int i = 0; i <= levels && o != null; i++, o = o.mParent)
    {
      if ("page".equals(o.mProperties.getProperty(AttrKey.FO_BREAK_BEFORE)))
        return true;
    }
    return false;
  }
}
