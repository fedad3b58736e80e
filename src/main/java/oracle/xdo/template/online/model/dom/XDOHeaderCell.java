package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;HeaderCell&gt; element of the model.
 */
public class XDOHeaderCell extends XDOCell
{
  /**
   * Callback for visiting HeaderCell elements.
   */
  public interface Visitor
  {
    public void visit(XDOHeaderCell node);
  }

  public XDOHeaderCell(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOHeaderCell.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
