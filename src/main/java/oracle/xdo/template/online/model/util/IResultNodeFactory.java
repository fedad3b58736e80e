package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * A node factory whose elements are model elements.
 */
public interface IResultNodeFactory extends IDomNodeFactory
{
  /**
   * @param name local name of the element
   * @return a new element of the factory's document, of the class the factory keeps for name
   */
  public XDOElement createElement(String name);
}
