package oracle.xdo.template.online.model.shared;

import java.util.HashMap;
import java.util.Map;

import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.util.IResultNodeFactory;

/**
 * Makes the elements shared by the template and the chart XML (Cell, Label, RowLabels,
 * ColLabels, DataValues, RowData), without namespace.  The other node factories extend it and
 * differ only in namespace, prefix and the classes kept for their tags.
 */
public class XDOSharedNodeFactory implements IResultNodeFactory
{
  /**
   * Constructor of an element class.
   */
  protected interface Maker
  {
    public XDOElement make(XDODocument doc, String namespace, String qname);
  }

  protected XDODocument mDoc;
  protected IModelStateManager mModel;
  protected String mNamespace;
  protected String mPrefix;

  /**
   * Local name to element class; other names give plain XDOElements.
   */
  protected Map<String,Maker> mTags = new HashMap<String,Maker>();

  /**
   * @param doc the document the elements belong to
   */
  public XDOSharedNodeFactory(XDODocument doc)
  {
    this(doc, null, "");
    mTags.put("RowLabels", XDORowLabels::new);
    mTags.put("ColLabels", XDOColLabels::new);
    mTags.put("DataValues", XDODataValues::new);
    mTags.put("RowData", XDORowData::new);
  }

  /**
   * @param namespace namespace of the elements, null for none
   * @param prefix prefix of the qualified names, with its colon ("" for none)
   */
  protected XDOSharedNodeFactory(XDODocument doc, String namespace, String prefix)
  {
    mDoc = doc;
    mNamespace = namespace;
    mPrefix = prefix;
  }

  public void setModelStateManager(IModelStateManager mod)
  {
    mModel = mod;
  }

  public XDODocument getDocumentNode()
  {
    return mDoc;
  }

  public XDOElement createElement(String name)
  {
    Maker m = mTags.get(name);
    if (m == null)
      return new XDOElement(mDoc, mNamespace, mPrefix + name);
    return m.make(mDoc, mNamespace, mPrefix + name);
  }

  /**
   * @return a new element holding text
   */
  public XDOElement createElementWithChildText(String name, String text)
  {
    XDOElement e = createElement(name);
    e.addText(text);
    return e;
  }
}
