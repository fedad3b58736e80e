package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;TextBox&gt; element of the model.
 */
public class XDOTextBox extends XDOElement
{
  /**
   * Callback for visiting TextBox elements.
   */
  public interface Visitor
  {
    public void visit(XDOTextBox node);
  }

  public XDOTextBox(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOTextBox.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
