package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Crosstab&gt; element of the model.
 */
public class XDOCrosstab extends XDOElement
{
  /**
   * Callback for visiting Crosstab elements.
   */
  public interface Visitor
  {
    public void visit(XDOCrosstab node);
  }

  public XDOCrosstab(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOCrosstab.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
