/*
 * Replacement for the XSLStylesheet type of an outside XML parser library that no package
 * registry serves: a stylesheet compiled by Saxon-HE (net.sf.saxon:Saxon-HE), made by
 * XSLProcessor.newXSLStylesheet.
 */
package oracle.xml.parser.v2;

import net.sf.saxon.s9api.XsltExecutable;

/**
 * A compiled stylesheet.
 */
public class XSLStylesheet
{
  private final XsltExecutable mExecutable;

  XSLStylesheet(XsltExecutable executable)
  {
    mExecutable = executable;
  }

  XsltExecutable getExecutable()
  {
    return mExecutable;
  }
}
