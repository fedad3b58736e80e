/*
 * Exercises pieces of the XSL-FO layout engine directly, without an FO document: a page queue that
 * spills pages to temp files, a flow that places blocks into a region page by page, and foreign
 * objects that size embedded content. FixedBlock is a minimal block-level object with a fixed
 * height, so a test can make a region overflow at a chosen point. props() builds property sets
 * from key/value pairs, and page() makes an A4-sized page with a 500 by 100 body region for the
 * flow to fill.
 */
package oracle.xdo.template.fo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Base64;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BlockArea;
import oracle.xdo.template.fo.area.PageArea;
import oracle.xdo.template.fo.area.RegionArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlockLevel;
import oracle.xdo.template.fo.elements.FOFlow;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOInstreamForeignObject;
import oracle.xdo.template.fo.elements.FOLayoutableObject;
import oracle.xdo.template.fo.elements.FOPCData;
import oracle.xdo.template.fo.elements.ReferenceNotFoundException;
import oracle.xdo.template.fo.util.PageAreaQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FOPiecesTest
{
  /** A block of a fixed height that fits or overflows the space left in its region. */
  static class FixedBlock extends FOLayoutableObject implements FOBlockLevel
  {
    /**
     * Height in the same units as the area rectangles it is compared with.
     */
    final int mHeight;

    FixedBlock(int height)
    {
      mHeight = height;
    }

    public Status doLayout(AreaTree aTree, AreaInfo aInfo)
    {
      // Space already used is the sum of the heights of the blocks placed earlier in the same
      // area.
      int used = 0;
      for (Object c : ((AreaObject) aInfo).mChildren)
        used += ((AreaObject) c).mRectangle.height;
      // Status 1 with no area tells the flow this block did not fit, leaving it for the next page.
      if (used + mHeight > aInfo.mRectangle.height)
        return createResultStatus((byte) 1, null);
      // The new block sits right below the earlier ones at y = used and spans the full width.
      BlockArea b = new BlockArea(0, used, aInfo.mRectangle.width, mHeight);
      ((AreaObject) aInfo).mChildren.addElement(b);
      // Marking the block rendered lets the flow drop it in removeRenderedElement.
      setRenderingStatus((byte) 1);
      return createResultStatus((byte) 0, b);
    }
  }

  private static SimpleProperties props(String... kv)
  {
    SimpleProperties p = new SimpleProperties();
    // Arguments are read in pairs, so an odd count fails on the last key with an index error.
    for (int i = 0; i < kv.length; i += 2)
      p.put(kv[i], kv[i + 1]);
    return p;
  }

  private static PageArea page(int n)
  {
    // 595 by 842 points is the A4 page size.
    PageArea pa = new PageArea(n, 595, 842);
    pa.addRegionArea(new RegionArea("xsl-region-body", 0, 0, 500, 100));
    return pa;
  }

  @Test
  public void pageQueueSpillsToTempFilesAndReturnsPagesInOrder(@TempDir Path dir)
  {
    // The queue keeps 2 pages in memory and writes the rest under dir.
    PageAreaQueue q = new PageAreaQueue(2, dir.toString());
    for (int i = 1; i <= 7; i++)
      q.put(page(i));
    // Seven pages exceed the limit of 2, so some are spilled to .paq files.
    assertTrue(dir.toFile().list((d, n) -> n.endsWith(".paq")).length > 0);
    for (int i = 1; i <= 7; i++)
      assertEquals(i, ((PageArea) q.get()).getPageNumber());
    assertNull(q.get());
    // Reading every page back removes all the spill files.
    assertEquals(0, dir.toFile().list().length);
  }

  @Test
  public void flowLaysBlocksIntoItsRegionPageByPage()
  {
    AreaTree tree = new AreaTree(new IDManager());
    FOFlow flow = new FOFlow();
    flow.init(null, props(AttrKey.FO_FLOW_NAME, "xsl-region-body"));
    // In the 100-high region 60 fits (used 60) and 30 fits (used 90), but 90 + 50 = 140 overflows.
    for (int h : new int[] {60, 30, 50})
    {
      FixedBlock b = new FixedBlock(h);
      // init with the flow as parent makes the block a child of the flow, as the child counts
      // below show.
      b.init(flow, new SimpleProperties());
    }
    Status s = flow.doLayout(tree, page(1));
    assertEquals(1, s.getStatus());                   // the third block overflows
    assertTrue(flow.hasMoreElements());
    // Dropping the two rendered blocks leaves only the 50-high one for page 2.
    flow.removeRenderedElement();
    assertEquals(1, flow.mChildren.size());
    s = flow.doLayout(tree, page(2));
    assertEquals(0, s.getStatus());
    assertFalse(flow.hasMoreElements());
    assertTrue(flow.isFinishedRendering());

    FOFlow columns = new FOFlow();                      // a block that needs a new area (status 4)
    columns.init(null, props(AttrKey.FO_FLOW_NAME, "xsl-region-body"));
    // This block answers status 4, which the flow passes up unchanged.
    new FixedBlock(10) { public Status doLayout(AreaTree t, AreaInfo a) { return new Status((byte) 4, (java.util.Vector) null); } }
      .init(columns, new SimpleProperties());
    assertEquals(4, columns.doLayout(tree, page(3)).getStatus());

    FOFlow other = new FOFlow();
    other.init(null, props(AttrKey.FO_FLOW_NAME, "xsl-region-after"));
    new FixedBlock(10).init(other, new SimpleProperties());
    // A flow naming a region that the page lacks fails with ReferenceNotFoundException.
    assertThrows(ReferenceNotFoundException.class, () -> other.doLayout(tree, page(1)));
  }

  @Test
  public void foreignObjectReadsContentIntoAreaOfDeclaredSize()
  {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    FOInstreamForeignObject img = new FOInstreamForeignObject();
    img.init(null, props(AttrKey.FO_CONTENT_TYPE, "image/png", AttrKey.FO_CONTENT_WIDTH, "2in",
                         AttrKey.FO_CONTENT_HEIGHT, "50pt"));
    FOPCData data = new FOPCData();
    data.init(img, new SimpleProperties());
    // The content arrives as MIME base64 text, and end() stores the decoded bytes under
    // FO_FOREIGN_OBJECT.
    data.mCDATA.append(Base64.getMimeEncoder().encodeToString(png));
    img.end();
    assertArrayEquals(png, (byte[]) img.mProperties.get(AttrKey.FO_FOREIGN_OBJECT));
    AreaTree tree = new AreaTree(new IDManager());
    Status s = img.doLayout(tree, new AreaInfo(0, 0, 500, 100));
    assertEquals(0, s.getStatus());
    // 2in at 72 points per inch is 144 wide; the height is the declared 50pt.
    assertEquals(144, s.mArea.mRectangle.width);
    assertEquals(50, s.mArea.mRectangle.height);

    FOInstreamForeignObject wide = new FOInstreamForeignObject();
    wide.init(null, props(AttrKey.FO_CONTENT_TYPE, "image/svg+xml", AttrKey.FO_XML_SPACE, "preserve",
                          AttrKey.FO_CONTENT_WIDTH, "400pt", AttrKey.FO_CONTENT_HEIGHT, "100pt"));
    FOPCData svg = new FOPCData();
    svg.init(wide, new SimpleProperties());
    svg.mCDATA.append("<svg width=\"400\"/>");
    wide.end();
    // For SVG the text is kept as text, with the xml:space value written onto the root element.
    assertEquals("<svg xml:space=\"preserve\" width=\"400\"/>", wide.mProperties.get(AttrKey.FO_FOREIGN_OBJECT));
    // 400pt does not fit in the 200 available.
    assertEquals(2, wide.doLayout(tree, new AreaInfo(0, 0, 200, 300)).getStatus());   // too wide: next page
    s = wide.doLayout(tree, new AreaInfo(0, 0, 200, 300));                             // shrunk to the width
    assertEquals(0, s.getStatus());
    // The retry scales 400 by 100 down to width 200, halving the height to 50.
    assertEquals(200, s.mArea.mRectangle.width);
    assertEquals(50, s.mArea.mRectangle.height);

    FOInline line = new FOInline();                                  // two 2in images, 200pt left
    line.init(null, new SimpleProperties());
    for (int i = 0; i < 2; i++)
      new FOInstreamForeignObject().init(line, props(AttrKey.FO_CONTENT_TYPE, "image/png",
        AttrKey.FO_CONTENT_WIDTH, "2in", AttrKey.FO_CONTENT_HEIGHT, "50pt"));
    // Each image is 144 wide and fits alone, but the two together need 288, more than the 200
    // left, so the line reports status 2.
    assertEquals(2, line.doLayout(tree, new AreaInfo(0, 0, 200, 100)).getStatus());
  }
}
