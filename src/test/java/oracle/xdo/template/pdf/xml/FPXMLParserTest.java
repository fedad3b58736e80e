/*
 * Tests how FPXMLParser turns XFDF or plain XML data into the tables used to fill PDF form fields.
 * The simple merging data maps each field name to its own table, whose FieldValue entry holds the
 * value. A parser made with known names, repeatable names and aliases also sends fields into
 * repeatable and non-repeatable XDOTables in document order. The last test covers bytes before the
 * XML declaration and input that has no declaration.
 */
package oracle.xdo.template.pdf.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.util.XDOTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FPXMLParserTest
{
  @TempDir
  Path mDir;

  /**
   * Reads the FieldValue entry of the named field's inner table.
   */
  private static Object value(Hashtable data, String name)
  {
    return ((Hashtable) data.get(name)).get("FieldValue");
  }

  @Test
  void parsesXfdfIntoDottedNamesAndValueLists() throws Exception
  {
    Path f = mDir.resolve("f.xfdf");
    Files.writeString(f, "<?xml version=\"1.0\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
      + "<field name=\"a\"><value>1</value></field><field name=\"b\"><field name=\"c\">"
      + "<value>x\ny</value></field></field><field name=\"l\"><value>r</value><value>s</value>"
      + "</field></fields></xfdf>");
    FPXMLParser p = new FPXMLParser();
    p.parseXML(f.toString());
    Hashtable data = p.getSimpleMergingData();
    // Nested fields join their names with a dot, so b.c is an entry and b is not, which leaves
    // three entries; a newline in a value becomes a carriage return, and a field with several
    // values gets a Vector of them.
    assertEquals(3, data.size());
    assertEquals("1", value(data, "a"));
    assertEquals("x\ry", value(data, "b.c"));
    assertEquals(new Vector(Arrays.asList("r", "s")), value(data, "l"));
  }

  @Test
  void routesPlainXmlFieldsToRepeatableKnownAndAliasTables() throws Exception
  {
    Hashtable known = new Hashtable();
    known.put("NAME", "");
    known.put("CITY", "");
    XDOTable aliases = new XDOTable();
    aliases.addFieldInfo("CITY", "TOWN");
    FPXMLParser p = new FPXMLParser(known, new Vector(Arrays.asList("ITEM")), aliases);
    // The text before the XML declaration is skipped. ITEM, being repeatable, goes to the
    // repeatable table once per occurrence in order. TOWN is an alias that fills CITY with Rome,
    // and the later CITY element does not replace it. X is neither known nor aliased, so it
    // appears only in the simple merging data.
    p.parseXMLContents("junk<?xml version=\"1.0\"?><d xmlns:n=\"u\"><ITEM>1</ITEM><ITEM>2</ITEM>"
      + "<n:NAME>A</n:NAME><NAME>B</NAME><TOWN>Rome</TOWN><CITY>skipped</CITY><X>x</X></d>");
    XDOTable rep = p.getRepeatableData();
    assertEquals(Arrays.asList("ITEM", "ITEM"), rep.getKeys());
    assertEquals(Arrays.asList("1", "2"), rep.getValues());
    XDOTable fixed = p.getNonRepeatableData();
    // NAME ends up with B, the value of the unprefixed element, and is listed once.
    assertEquals(Arrays.asList("NAME", "CITY"), fixed.getKeys());
    assertEquals(Arrays.asList("B", "Rome"), fixed.getValues());
    assertEquals("x", value(p.getSimpleMergingData(), "X"));
  }

  @Test
  void skipsBytesBeforeTheXmlAndRejectsDataWithoutIt() throws Exception
  {
    FPXMLParser p = new FPXMLParser();
    // Bytes ahead of the XML declaration in byte input are skipped, just as the text was skipped
    // in the string case.
    p.parseXMLContents("\u00ef\u00bb\u00bf<?xml version=\"1.0\"?><d><N>J</N></d>"
                       .getBytes(StandardCharsets.ISO_8859_1));
    assertEquals("J", value(p.getSimpleMergingData(), "N"));
    // Without an XML declaration, both the byte form and the String form throw FatalException.
    assertThrows(FatalException.class,
                 () -> new FPXMLParser().parseXMLContents("<d/>".getBytes(StandardCharsets.UTF_8)));
    assertThrows(FatalException.class, () -> new FPXMLParser().parseXMLContents("<d/>"));
  }
}
