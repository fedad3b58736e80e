package oracle.xdo.template;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.log.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The run-time properties of a configuration file.  The file is XML; every element named
 * "property" gives one property, its "name" attribute the key and its text the value:
 * <pre>
 *   &lt;config&gt;
 *     &lt;properties&gt;
 *       &lt;property name="CATEGORY1"&gt;true&lt;/property&gt;
 *     &lt;/properties&gt;
 *     &lt;properties locale="ja-JP"&gt; ... &lt;/properties&gt;
 *   &lt;/config&gt;
 * </pre>
 * Properties inside an element with a "locale" attribute apply only when that locale is set, and
 * then win over the others.
 */
public class PropertyManager
{
  private String mConfigFile;
  private String mLocale;

  public PropertyManager()
  {
  }

  public PropertyManager(String configFile)
  {
    mConfigFile = configFile;
  }

  public void setLocale(String locale)
  {
    mLocale = locale;
  }

  /**
   * @return the properties of the configuration file; empty when there is no file or it cannot
   *         be read (the reason is logged).
   */
  public Properties getRuntimeProperties()
  {
    Properties props = new Properties();
    if (mConfigFile == null || mConfigFile.length() == 0)
      return props;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document doc = f.newDocumentBuilder().parse(new File(mConfigFile));
      NodeList list = doc.getElementsByTagNameNS("*", "property");
      Properties localized = new Properties();
      for (int i = 0; i < list.getLength(); i++)
      {
        Element e = (Element) list.item(i);
        String name = e.getAttribute("name");
        if (name.length() == 0)
          continue;
        String locale = getLocaleOf(e);
        if (locale == null)
          props.setProperty(name, e.getTextContent().trim());
        else if (mLocale != null && locale.replace('_', '-').equalsIgnoreCase(mLocale.replace('_', '-')))
          localized.setProperty(name, e.getTextContent().trim());
      }
      props.putAll(localized);
    }
    catch (Exception e)
    {
      Logger.log(this, "Cannot read the configuration file " + mConfigFile + ": " + e, 5);
    }
    return props;
  }

  private static String getLocaleOf(Element e)
  {
    for (org.w3c.dom.Node n = e; n instanceof Element; n = n.getParentNode())
    {
      String locale = ((Element) n).getAttribute("locale");
      if (locale.length() > 0)
        return locale;
    }
    return null;
  }
}
