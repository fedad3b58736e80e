/*
 * Exercises the xml2xsd command-line Main and the package's XPathPaserCompiler. A namespaced
 * sample document is written into a JUnit temporary directory, and Main.main turns it into a
 * schema and an info file listing element paths with occurrence counts. The JDK then compiles the
 * schema, and XPath queries it. A second case checks that processing-instruction node tests print
 * back unchanged, and a third that input which is not XML yields a message on System.out and no
 * schema file.
 */
package oracle.xdo.template.fo.xml2xsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Xml2XsdTest
{
  /**
   * JUnit injects a new empty directory for each test, so files written by different cases never
   * collide.
   */
  @TempDir
  Path mDir;

  @Test
  void writesSchemaAndInfoOfNestedRepeatedElements() throws Exception
  {
    Path in = mDir.resolve("orders.xml");
    // LINE and its QTY occur only under the first ORDER, twice, and NOTE is the one element in the
    // second namespace urn:x.
    Files.writeString(in, "<o:ORDERS xmlns:o='urn:o' xmlns:x='urn:x'>"
      + "<o:ORDER id='1'><o:CUST>A</o:CUST><o:LINE><o:QTY>3</o:QTY></o:LINE>"
      + "<o:LINE><o:QTY>5</o:QTY></o:LINE><x:NOTE>rush</x:NOTE></o:ORDER>"
      + "<o:ORDER id='2'><o:CUST>B</o:CUST></o:ORDER></o:ORDERS>");
    Path xsd = mDir.resolve("out.xsd");
    Path info = mDir.resolve("info.txt");
    // The arguments, in order, are the -mixed flag, the input document, the schema to write and
    // the info file to write.
    Main.main(new String[] {"-mixed", in.toString(), xsd.toString(), info.toString()});

    assertEquals(List.of("There are 7 items.", "/o:ORDERS [1]", "/o:ORDERS/o:ORDER [2]",
                         "/o:ORDERS/o:ORDER/o:CUST [2]", "/o:ORDERS/o:ORDER/o:LINE [2]",
                         "/o:ORDERS/o:ORDER/o:LINE/o:QTY [2]", "/o:ORDERS/o:ORDER/x:NOTE [1]"),
                 Files.readAllLines(info));

    // newSchema throws if the generated file is not a schema the JDK accepts.
    SchemaFactory.newDefaultInstance().newSchema(xsd.toFile());
    DOMParser parser = new DOMParser();
    parser.parse(xsd.toUri().toURL());
    XMLDocument doc = parser.getDocument();
    XPath xp = XPathFactory.newDefaultInstance().newXPath();
    assertEquals("urn:o", xp.evaluate("/*/@targetNamespace", doc));
    // Selects the declaration of ORDER two levels below the declaration of ORDERS.
    String order = "/*/*[@name='ORDERS']/*/*/*[@name='ORDER']";
    assertEquals("unbounded", xp.evaluate(order + "/@maxOccurs", doc));
    assertEquals("false", xp.evaluate(order + "/*/@mixed", doc));
    // LINE is used as often as ORDER, but twice under one ORDER: the counts cannot show that
    assertEquals("", xp.evaluate(order + "//*[@name='LINE']/@maxOccurs", doc));
    // QTY holds only 3 and 5, yet it is declared as xsd:string.
    assertEquals("xsd:string", xp.evaluate(order + "//*[@name='QTY']/@type", doc));
    // NOTE comes from urn:x rather than the target namespace urn:o, so it appears as a wildcard
    // for that namespace.
    assertEquals("urn:x", xp.evaluate(order + "//*[local-name()='any']/@namespace", doc));
  }

  @Test
  void keepsProcessingInstructionTests() throws Exception
  {
    XPathPaserCompiler c = new XPathPaserCompiler(new DataModel());
    XSLContext ctx = new XSLContext(null, null, 1);
    assertEquals("a/processing-instruction('x')",
                 c.parse("a/processing-instruction('x')", ctx).toString());
    assertEquals("a/processing-instruction()", c.parse("a/processing-instruction()", ctx).toString());
  }

  @Test
  void reportsInputThatIsNotXml() throws Exception
  {
    Path in = mDir.resolve("bad.xml");
    Files.writeString(in, "not xml");
    Path xsd = mDir.resolve("bad.xsd");
    // The parse failure is reported on System.out, so the stream is captured; it is restored in
    // finally so later tests print normally.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      Main.main(new String[] {in.toString(), xsd.toString()});
    }
    finally
    {
      System.setOut(old);
    }
    assertTrue(out.toString().contains("xml2xsd: Failed to parse document"));
    assertFalse(Files.exists(xsd));
  }
}
