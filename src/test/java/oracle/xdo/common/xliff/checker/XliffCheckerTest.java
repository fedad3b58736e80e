/*
 * Tests the XLIFF checker in two ways. The first runs CommonXliffChecker.checkXliff on small
 * hand-built XLIFF files, then reads the filtered copy and the error text the checker builds up.
 * The second runs XLIFFChecker.main, which turns an RTF template into XLIFF under a config file
 * and prints the check result to standard output. The command-line tests swap System.out for a
 * buffer and restore it in finally, so a failing run cannot leave later tests printing into the
 * buffer.
 */
package oracle.xdo.common.xliff.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.xdo.XDOException;
import oracle.xdo.template.RTFProcessorTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XliffCheckerTest
{
  @TempDir
  Path mDir;

  /**
   * Builds a one-file XLIFF document. The header is pasted raw inside the file element, and each
   * source gets a trans-unit whose id is its index, so the fourth source becomes id 3.
   */
  static String xliff(String header, String... sources)
  {
    StringBuilder sb = new StringBuilder("<xliff version='1.0'><file " + header + "><body>");
    for (int i = 0; i < sources.length; i++)
      sb.append("<trans-unit id='" + i + "'><source>" + sources[i] + "</source></trans-unit>");
    return sb.append("</body></file></xliff>").toString();
  }

  @Test
  void checkXliffWritesTheUnitsThatKeepTheRules() throws Exception
  {
    // Four units: an ordinary phrase, an all-uppercase word, an underscore word and an empty
    // string. Only the first is expected in the "_updated" copy written beside the input.
    Path in = Files.writeString(mDir.resolve("t.xlf"),
      xliff("product-version='$Header: t.xlf 1.0$'", "Total amount", "ABC", "first_name", ""));
    CommonXliffChecker c = new CommonXliffChecker();
    c.checkXliff(in.toString());
    String out = Files.readString(mDir.resolve("t_updated.xlf"));
    assertTrue(out.contains("Total amount"));
    // The empty source is checked through its id attribute, since an empty string cannot be found
    // by content.
    assertFalse(out.contains("ABC") || out.contains("first_name") || out.contains("id=\"3\""), out);
    // Messages are appended in unit order, each followed by a blank line. The expected text keeps
    // the message spelling exactly as the checker produces it.
    assertEquals("WARNING [Translatable strings should not contain ONLY uppercase characters] occured at "
                 + "Translated String [ABC]\n\nERROR [Translatable Strings contain underscores with zero "
                 + "spaces] occured at Translated String [first_name]\n\n", c.getErrorMessage());
    // Clearing here keeps the file check's messages out of the single-string checks that follow.
    c.clearErrorMessage();
    assertEquals(CommonXliffChecker.ERRORCODE_NONELETTERSTART, c.checkTranslatedString("123"));
    assertEquals(CommonXliffChecker.ERRORCODE_CONCATFORM, c.checkTranslatedString("Total<?AMT?>"));
    assertEquals(CommonXliffChecker.ERRORCODE_INVALIDSTRING, c.checkTranslatedString(""));

    // An empty header leaves the file element without a product-version, and the checker reports
    // that as the first error in its message.
    Path noHeader = Files.writeString(mDir.resolve("n.xlf"), xliff("", "Total amount"));
    c.clearErrorMessage();
    c.checkXliff(noHeader.toString());
    assertTrue(c.getErrorMessage().startsWith("ERROR [Translatable template files should include an ARCS"));
  }

  @Test
  void aFileThatIsNotXmlIsReportedAsSuch() throws Exception
  {
    Path bad = Files.writeString(mDir.resolve("b.xlf"), "not xml");
    // Input that is not XML surfaces as an XDOException carrying the XML parser's message.
    // String.valueOf keeps the check working if the message is null.
    XDOException e = assertThrows(XDOException.class, () -> new CommonXliffChecker().checkXliff(bad.toString()));
    assertTrue(String.valueOf(e.getMessage()).contains("Content is not allowed in prolog"), e.getMessage());
  }

  @Test
  void commandLineWritesTheXliffOfAnRtfTemplateAndPrintsTheCheck() throws Exception
  {
    Path rtf = Files.writeString(mDir.resolve("in.rtf"), RTFProcessorTest.RTF);
    Path cfg = Files.writeString(mDir.resolve("cfg.xml"),
      "<config><properties><property name='CATEGORY4'>true</property></properties></config>");
    Path out = mDir.resolve("out.xlf");
    PrintStream old = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try
    {
      XLIFFChecker.main(new String[] { "-config", cfg.toString(), rtf.toString(), out.toString() });
    }
    finally
    {
      System.setOut(old);
    }
    String x = Files.readString(out);
    // The input file is named in.rtf, yet the header expected is the one written here, so the
    // header value is not built from the input file name.
    assertTrue(x.contains("product-version=\"$Header: t.rtf 1.0 $\""), x);
    assertTrue(x.contains("<source>Name</source>") && x.contains("<source>Many rows</source>"), x);
    // The sum field stays inside the source text, XML-escaped, while for-each markup must not
    // appear anywhere in the output.
    assertTrue(x.contains("<source>Total: &lt;?sum(ROWSET/ROW/AMT)?&gt;</source>"), x);
    assertFalse(x.contains("for-each"), x);
    // When no rule is broken, the only printed output is SUCCESS.
    assertEquals("SUCCESS", printed.toString("UTF-8").trim());
  }

  @Test
  void commandLineLeavesOutTheCategoriesThatTheConfigTurnsOff() throws Exception
  {
    // The RTF holds only an all-uppercase word, the kind of text reported as a WARNING in the
    // first test. With CATEGORY4 false, the printed output must contain no WARNING.
    Path rtf = Files.writeString(mDir.resolve("u.rtf"), "{\\rtf1 INVOICE\\par}");
    Path cfg = Files.writeString(mDir.resolve("off.xml"),
      "<config><properties><property name='CATEGORY4'>false</property></properties></config>");
    PrintStream old = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try
    {
      XLIFFChecker.main(new String[] { "-config", cfg.toString(), rtf.toString(), mDir.resolve("u.xlf").toString() });
    }
    finally
    {
      System.setOut(old);
    }
    assertFalse(printed.toString("UTF-8").contains("WARNING"), printed.toString("UTF-8"));
  }
}
