package oracle.xdo.template.online.engine.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.dom.XDOFooter;
import oracle.xdo.template.online.model.dom.XDOHeader;
import oracle.xdo.template.online.model.dom.XDOPage;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The page layout of a template's Page: the simple-page-master "master0" (page size and margins
 * from the Page's width, height and margin Properties; 8.5in x 11in and 0.5in margins by
 * default), its region-body, and the region-before and region-after the Header and Footer go
 * into (their extent the Header's / Footer's height Property, 0.5in by default).
 */
public class XDOPageLayout
{
  private FoNodeFactory mFactory;
  private Map<String,List<Element>> mStaticContents = new LinkedHashMap<String,List<Element>>();

  public XDOPageLayout(FoNodeFactory factory)
  {
    mFactory = factory;
  }

  private static String length(String v, String dflt)
  {
    return v == null || v.length() == 0 ? dflt : XDODataUtility.convertCompoundMeasure(v);
  }

  public Element createLayoutMasterSet(XDOPage page)
  {
    List<Element> headers = new ArrayList<Element>();
    List<Element> footers = new ArrayList<Element>();
    for (Node n = page.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof XDOHeader)
        headers.add((Element)n);
      else if (n instanceof XDOFooter)
        footers.add((Element)n);
    }
    XDOElement set = mFactory.createElement("layout-master-set");
    XDOElement master = mFactory.createElement("simple-page-master");
    master.setAttribute("master-name", "master0");
    master.setAttribute("page-width", length(BaseNodeHelper.getPropertyValue(page, "width"), "8.5in"));
    master.setAttribute("page-height", length(BaseNodeHelper.getPropertyValue(page, "height"), "11in"));
    master.setAttribute("margin", length(BaseNodeHelper.getPropertyValue(page, "margin"), "0.5in"));
    set.appendChild(master);
    XDOElement body = mFactory.createElement("region-body");
    body.setAttribute("region-name", "region-body");
    master.appendChild(body);
    if (!headers.isEmpty())
    {
      String h = length(BaseNodeHelper.getPropertyValue((XDOElement)headers.get(0), "height"), "0.5in");
      body.setAttribute("margin-top", h);
      XDOElement before = mFactory.createElement("region-before");
      before.setAttribute("extent", h);
      master.appendChild(before);
      mStaticContents.put("xsl-region-before", headers);
    }
    if (!footers.isEmpty())
    {
      String h = length(BaseNodeHelper.getPropertyValue((XDOElement)footers.get(0), "height"), "0.5in");
      body.setAttribute("margin-bottom", h);
      XDOElement after = mFactory.createElement("region-after");
      after.setAttribute("extent", h);
      master.appendChild(after);
      mStaticContents.put("xsl-region-after", footers);
    }
    return set;
  }

  /**
   * @return flow-name of each static region to the Header or Footer elements that go into it
   */
  public Map<String,List<Element>> getStaticContentReferences()
  {
    return mStaticContents;
  }
}
