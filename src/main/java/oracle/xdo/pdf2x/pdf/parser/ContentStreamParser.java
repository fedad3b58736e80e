package oracle.xdo.pdf2x.pdf.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Reads a content stream one instruction at a time: the operands, then the operator as a
 * PDFKeyword in the last place. An inline image (BI ... ID ... EI) comes as one "BI" instruction.
 */
public class ContentStreamParser
{
  private Parser mParser;

  /** Remembers whether each string was written in hexadecimal form. */
  private static class Parser extends PDFStreamParser
  {
    Parser(byte[] data)
    {
      super(data);
    }

    protected COSString parseCOSString() throws IOException
    {
      boolean hex = source.peek() == '<';
      COSString str = super.parseCOSString();
      str.setForceHexForm(hex);
      return str;
    }
  }

  /**
   * @param data the decoded content stream
   */
  public ContentStreamParser(byte[] data)
  {
    mParser = new Parser(data);
  }

  public ContentStreamParser(PDFStream stream) throws IOException
  {
    this(stream.getDecodedData());
  }

  /**
   * Parses the streams of the array as one, since a page's content may be split between its
   * streams at any token boundary.
   */
  public ContentStreamParser(PDFArray streams) throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (int i = 0; i < streams.size(); i++)
    {
      PDFObject stream = streams.elemetAt(i, true);
      if (stream instanceof PDFStream)
      {
        all.write(((PDFStream)stream).getDecodedData());
        all.write('\n');
      }
    }
    mParser = new Parser(all.toByteArray());
  }

  /**
   * Returns the next instruction, or null at the end of the stream. Operands left without an
   * operator at the end are dropped.
   */
  public Vector getNextInstruction() throws IOException
  {
    Vector inst = new Vector();
    Object token;
    while ((token = mParser.parseNextToken()) != null)
    {
      inst.add(PDFObject.wrap(token));
      if (token instanceof Operator)
        return inst;
    }
    mParser.close();
    return null;
  }
}
