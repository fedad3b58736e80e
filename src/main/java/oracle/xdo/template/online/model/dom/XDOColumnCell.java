package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;ColumnCell&gt; element of the model.
 */
public class XDOColumnCell extends XDOCell
{
  /**
   * Callback for visiting ColumnCell elements.
   */
  public interface Visitor
  {
    public void visit(XDOColumnCell node);
  }

  public XDOColumnCell(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOColumnCell.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
