package oracle.xdo.template.online.model.api;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The arguments of a list-of-values request (XDOReportEngine.getLOVs): the data, the data path of
 * the values, the parameters (names and values) that select the data, and the form and block the
 * list is for.
 */
public interface LOVContext
{
  public XMLDocument getData();

  public String getLOV();

  public String[] getParameterNames();

  public String[] getParameterValues();

  public String getFormId();

  public String getBlockId();
}
