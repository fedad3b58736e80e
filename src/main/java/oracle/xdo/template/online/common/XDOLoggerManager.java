package oracle.xdo.template.online.common;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the layout-template packages.
 */
public class XDOLoggerManager
{
  private XDOLoggerManager()
  {
  }

  /**
   * @param name logger name, usually the package name
   * @return the logger of that name
   */
  public static Logger getLogger(String name)
  {
    return Logger.getLogger(name);
  }
}
