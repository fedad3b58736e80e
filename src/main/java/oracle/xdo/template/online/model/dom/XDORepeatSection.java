package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;RepeatSection&gt; element of the model.
 */
public class XDORepeatSection extends XDORepeatWith
{
  /**
   * Callback for visiting RepeatSection elements.
   */
  public interface Visitor
  {
    public void visit(XDORepeatSection node);
  }

  public XDORepeatSection(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDORepeatSection.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
