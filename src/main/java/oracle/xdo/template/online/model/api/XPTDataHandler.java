package oracle.xdo.template.online.model.api;

import java.io.InputStream;
import java.util.Set;

import oracle.xdo.template.online.common.XDOModelException;

/**
 * Reads what a layout template (.xpt) asks of its data.
 */
public interface XPTDataHandler
{
  /**
   * @param in an .xpt (zip holding layout.xml)
   * @return the data paths the template uses
   */
  public Set<String> getUsedDataFields(InputStream in) throws XDOModelException;

  /**
   * @param in an .xpt when zipped, else the layout XML itself
   * @return the data paths the template uses
   */
  public Set<String> getUsedDataFields(InputStream in, boolean zipped)
    throws XDOModelException;
}
