package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;

/**
 * Makes the elements of the chart XML (Graph, Gaugeset, ImageSize, LocalGridData and the
 * property elements), without namespace.
 */
public class ChartNodeFactory extends XDOSharedNodeFactory
{
  public ChartNodeFactory(XDODocument doc)
  {
    super(doc);
    mTags.put("Graph", XDOGraph::new);
    mTags.put("Gaugeset", XDOGaugeset::new);
    mTags.put("ImageSize", XDOImageSize::new);
    mTags.put("LocalGridData", XDOLocalGridData::new);
  }
}
