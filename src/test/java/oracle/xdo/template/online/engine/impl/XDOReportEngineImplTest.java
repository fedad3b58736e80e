package oracle.xdo.template.online.engine.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import oracle.xdo.template.OnlineReportProcessor;
import oracle.xdo.template.online.Xpt;
import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

class XDOReportEngineImplTest
{
  private static XDOReportEngine engine() throws Exception
  {
    OnlineReportProcessor p = OnlineReportProcessor.instance();
    return p.createReportEngine(p.createReportContext("", null, 0));
  }

  @Test
  void repeatSectionToXslfo() throws Exception
  {
    byte[] xpt = Xpt.report("<RepeatSection select=\"/DATA/ROW\" group=\"false\">"
      + "<repeatWith select=\"/DATA/ROW\"><binding select=\"/DATA/ROW\"/></repeatWith>"
      + "<Field><binding select=\"/DATA/ROW/NAME\"/></Field></RepeatSection>");
    XMLDocument xsl = engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt));
    String fo = Xpt.foOf(xsl, Xpt.DATA);
    assertTrue(fo.contains("<fo:flow flow-name=\"region-body\"><fo:block><fo:inline>x</fo:inline>"
                           + "<fo:inline>y</fo:inline><fo:inline>z</fo:inline></fo:block>"), fo);
    assertTrue(fo.contains("master-name=\"master0\""), fo);
  }

  @Test
  void templateNotAZipOrWithoutLayout() throws Exception
  {
    assertThrows(XDOEngineException.class, () ->
      engine().convertXmlDesignToXslfo(new ByteArrayInputStream("not a template".getBytes())));
    assertThrows(XDOEngineException.class, () ->
      engine().convertXmlDesignToXslfo(new ByteArrayInputStream(Xpt.zip("a.xml", "<a/>"))));
  }
}
