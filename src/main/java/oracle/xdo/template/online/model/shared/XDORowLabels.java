package oracle.xdo.template.online.model.shared;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;RowLabels&gt; element of the model.
 */
public class XDORowLabels extends XDOElement
{
  /**
   * Callback for visiting RowLabels elements.
   */
  public interface Visitor
  {
    public void visit(XDORowLabels node) throws XDOEngineException;
  }

  public XDORowLabels(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDORowLabels.Visitor. An engine error is passed on unchecked, since accept declares none.
   */
  public void accept(XDOVisitor vs)
  {
    try
    {
      ((Visitor)vs).visit(this);
    }
    catch (XDOEngineException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
