package oracle.xdo.template.online.model.cube;

import oracle.xdo.template.online.model.api.TagDef;

/**
 * Base of the presenters that turn a table or crosstab model into XSL.
 */
public abstract class XDOXslPresenter implements TagDef
{
  /** presenter kinds: XSL-FO, HTML, and the XSL that builds the model tree itself */
  public static final int XSL_FO = 1;
  public static final int HTML = 2;
  public static final int XSL_MODEL = 3;
}
