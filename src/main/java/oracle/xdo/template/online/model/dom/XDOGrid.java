package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Grid&gt; element of the model.
 */
public class XDOGrid extends XDOElement
{
  /**
   * Callback for visiting Grid elements.
   */
  public interface Visitor
  {
    public void visit(XDOGrid node);
  }

  public XDOGrid(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOGrid.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
