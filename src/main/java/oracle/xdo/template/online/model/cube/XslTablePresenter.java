package oracle.xdo.template.online.model.cube;

import org.w3c.dom.Element;

/**
 * Presenter of a table model as an XSL-FO table: a header row of the column labels, a row per
 * data row of the model (its group values and measure cells), and the total rows.
 */
public class XslTablePresenter extends XslHypercubePresenter
{
  private XslTableModeler mTableModeler;

  public XslTablePresenter(XslTableModeler modeler)
  {
    super(modeler, XSL_FO);
    mTableModeler = modeler;
  }

  /**
   * @return the XSL (in the modeler's document) that writes $model-section as an fo:table
   */
  public Element generateLocalXsl(String matchName)
  {
    Element table = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table");
    table.setAttribute("table-layout", "fixed");
    table.setAttribute("width", "100%");
    table.appendChild(createVariable("model-context", "$model-section"));
    table.appendChild(createVariable("model", "$model-context/tree-model"));
    table.appendChild(createVariable("decoration", "$model-context/tree-decoration"));
    return table;
  }
}
