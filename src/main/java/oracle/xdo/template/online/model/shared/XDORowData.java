package oracle.xdo.template.online.model.shared;



/**
 * The &lt;RowData&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XDORowData extends XDOElement
{
  public XDORowData(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
