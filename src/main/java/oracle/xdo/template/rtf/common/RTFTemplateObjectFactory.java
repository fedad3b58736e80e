/*
 * Creates table and paragraph objects, passing the caller in as their group provider when it
 * implements RTFGroupProvider and using the constructors without a provider otherwise.
 */
package oracle.xdo.template.rtf.common;

import oracle.xdo.template.rtf.group.RTFGroupProvider;

public class RTFTemplateObjectFactory
{
  public final static String RCS_ID =
    "$Header$";
  public RTFTemplateObjectFactory()
  {
  }
  /**
   * Any other caller, null included, yields a table whose provider stays null.
   */
  public static final RTFTemplateTable newTableInstance(Object caller)
  {
    if(caller instanceof RTFGroupProvider)
      return new RTFTemplateTable((RTFGroupProvider)caller);
    else
      return new RTFTemplateTable();
  }
  public static final RTFTemplateParagraph newParagraphInstance(Object caller)
  {
    if(caller instanceof RTFGroupProvider)
      return new RTFTemplateParagraph((RTFGroupProvider)caller);
    else
      return new RTFTemplateParagraph();
  }
}
