package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Cell&gt; element of the model.
 */
public class XDOCell extends XDOElement
{
  /**
   * Callback for visiting Cell elements.
   */
  public interface Visitor
  {
    public void visit(XDOCell node);
  }

  public XDOCell(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOCell.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
