package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;
import oracle.xdo.template.online.model.util.XDOModelStateManager;

import org.w3c.dom.Element;

/**
 * Makes xsl: elements of the generated stylesheet.
 */
public class XslNodeFactory extends XDOSharedNodeFactory
{
  public static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

  public XslNodeFactory(XDODocument doc)
  {
    super(doc, XSL_NS, "xsl:");
    mTags.put("stylesheet", XslStylesheet::new);
    mTags.put("template", XslTemplate::new);
    mTags.put("for-each", XslForEach::new);
    mTags.put("for-each-group", XslForEachGroup::new);
    mTags.put("value-of", XslValueOf::new);
  }

  public XDOModelStateManager getModelStateManager()
  {
    return (XDOModelStateManager)mModel;
  }

  /**
   * @return xsl:name with a select attribute
   */
  public XDOElement createElementWithSelect(String name, String select)
  {
    XDOElement e = createElement(name);
    e.setAttribute("select", select);
    return e;
  }

  /**
   * @return xsl:variable name= select=
   */
  public XDOElement createVariableWithNameAndSelect(String name, String select)
  {
    XDOElement e = createElementWithSelect("variable", select);
    e.setAttribute("name", name);
    return e;
  }

  /**
   * @return xsl:variable with name and select given as attributes
   */
  public XDOElement createAttributedVariable(String name, String select)
  {
    return createVariableWithNameAndSelect(name, select);
  }

  /**
   * @return xsl:if test= holding child
   */
  public XDOElement createIfElementWithTestAndChild(String test, Element child)
  {
    XDOElement e = createElement("if");
    e.setAttribute("test", test);
    e.appendChild(child);
    return e;
  }

  /**
   * @param disableEscaping when true the value is written with disable-output-escaping
   * @return xsl:value-of select=
   */
  public XDOElement createValueOfElement(String select, boolean disableEscaping)
  {
    XDOElement e = createElementWithSelect("value-of", select);
    if (disableEscaping)
      e.setAttribute("disable-output-escaping", "yes");
    return e;
  }
}
