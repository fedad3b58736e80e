/*
 * Builds fo: elements for XSL-FO output, so createElement("block") gives an FoBlock named fo:block
 * in the XSL-FO namespace; unlisted names give plain XDOElements with the same namespace and
 * prefix.
 */
package oracle.xdo.template.online.model.fo;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;

/**
 * Makes fo: elements of the XSL-FO output.
 */
public class FoNodeFactory extends XDOSharedNodeFactory
{
  public static final String FO_NS = "http://www.w3.org/1999/XSL/Format";

  public FoNodeFactory(XDODocument doc)
  {
    // The protected constructor skips the shared tags, so RowLabels and the like come out as plain
    // elements here.
    super(doc, FO_NS, "fo:");
    mTags.put("root", FoRoot::new);
    mTags.put("flow", FoFlow::new);
    mTags.put("static-content", FoStaticContent::new);
    mTags.put("block", FoBlock::new);
    mTags.put("table-header", FoTableHeader::new);
    mTags.put("table-body", FoTableBody::new);
    mTags.put("table-row", FoTableRow::new);
    mTags.put("table-cell", FoTableCell::new);
    mTags.put("table-column", FoTableColumn::new);
  }
}
