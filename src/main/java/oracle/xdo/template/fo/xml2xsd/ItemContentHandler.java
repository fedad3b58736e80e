package oracle.xdo.template.fo.xml2xsd;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the data model: one item per element path, counting its uses.
 */
public class ItemContentHandler extends DefaultHandler
{
  /** Parse status; DocumentParser sets it false while parsing and restores it on success. */
  boolean mStatus = true;
  DataModel mDataModel = new DataModel ();

  public void startElement (String uri, String localName, String qName, Attributes atts)
  {
    ItemData item = mDataModel.getOrCreate (uri, localName, qName,
                                            mDataModel.getCurrentItem ());
    item.incUsageCount ();
    mDataModel.pushItem (item);
  }

  public void endElement (String uri, String localName, String qName)
  {
    mDataModel.popItem (mDataModel.getCurrentItem ());
  }
}
