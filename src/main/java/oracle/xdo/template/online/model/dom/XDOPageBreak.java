package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;PageBreak&gt; element of the model.
 */
public class XDOPageBreak extends XDOElement
{
  /**
   * Callback for visiting PageBreak elements.
   */
  public interface Visitor
  {
    public void visit(XDOPageBreak node);
  }

  public XDOPageBreak(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOPageBreak.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
