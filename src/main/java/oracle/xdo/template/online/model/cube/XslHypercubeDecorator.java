package oracle.xdo.template.online.model.cube;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Puts the style properties of a table or crosstab onto the tiles of its model decoration: a tile
 * holds &lt;property key= value=/&gt; children, which the presenters turn into attributes (XSL-FO)
 * or CSS (HTML).
 */
public class XslHypercubeDecorator
{
  private int mRenderType;
  private XslHypercubeModeler mModeler;

  public XslHypercubeDecorator(int renderType, XslHypercubeModeler modeler)
  {
    mRenderType = renderType;
    mModeler = modeler;
  }

  /**
   * @return TagDef.FO, HTML or XML_DATA
   */
  public int getRenderType()
  {
    return mRenderType;
  }

  /**
   * Adds a property to a tile (a value already there for the key is replaced).
   */
  public void addTileProperty(Element tile, String key, String value)
  {
    if (key == null || value == null)
      return;
    for (org.w3c.dom.Node n = tile.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if ("property".equals(n.getNodeName()) && key.equals(((Element)n).getAttribute("key")))
      {
        ((Element)n).setAttribute("value", value);
        return;
      }
    }
    Element p = tile.getOwnerDocument().createElement("property");
    p.setAttribute("key", key);
    p.setAttribute("value", value);
    tile.appendChild(p);
  }

  /**
   * Adds the properties of the map to the tile, except the key excluded.
   */
  public void applyProperties(Object props, Element tile, String excluded)
  {
    if (props == null)
      return;
    for (Object o : ((Map)props).entrySet())
    {
      Map.Entry e = (Map.Entry)o;
      if (!e.getKey().equals(excluded))
        addTileProperty(tile, (String)e.getKey(), (String)e.getValue());
    }
  }

  public void applyProperties(Object props, Element tile)
  {
    applyProperties(props, tile, null);
  }

  /**
   * The grand total of rows and columns.
   */
  public void applyRCTotalProperties(Object props, Element tile)
  {
    applyProperties(props, tile, null);
  }

  /**
   * The row total tiles, classed cls ("." dropped) + "T".
   */
  public void applyRTotalProperties(Object props, Element tile, String cls)
  {
    tile.setAttribute("cls", cls.substring(1) + "T");
    applyProperties(props, tile, null);
  }

  public void applyCTotalProperties(Object props, Element tile, String cls)
  {
    tile.setAttribute("cls", cls.substring(1) + "T");
    applyProperties(props, tile, null);
  }

  public Map<String,String> getMeasureLabelProperties()
  {
    return mModeler.mMeasureHeaderLabelStyle;
  }

  public Map<String,String> getSubtotalMeasureLabelProperties()
  {
    return mModeler.mMeasureHeaderSubtotalLabelStyle;
  }

  public Map<String,String> getGrandtotalMeasureLabelProperties()
  {
    return mModeler.mMeasureHeaderTotalLabelStyle;
  }

  /**
   * Adds the label properties of measure index to its label tile (its text is the label).
   */
  public void applyMeasureLabelProperties(Map<String,String> props, Element tile, int index)
  {
    applyProperties(props, tile, "text");
  }

  /**
   * Records the table's own style (the global style of the item) as the CSS rule of its table.
   */
  public void populateTableStyle()
  {
    if (!mModeler.mGlobalStyle.isEmpty())
      mModeler.mStylePropertyMap.put("\n" + mModeler.tableID().trim(),
                                     mModeler.makePropertyList(mModeler.mGlobalStyle));
  }
}
