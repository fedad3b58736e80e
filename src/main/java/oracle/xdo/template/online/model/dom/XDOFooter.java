package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Footer&gt; element of the model.
 */
public class XDOFooter extends XDOElement
{
  /**
   * Callback for visiting Footer elements.
   */
  public interface Visitor
  {
    public void visit(XDOFooter node);
  }

  public XDOFooter(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOFooter.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
