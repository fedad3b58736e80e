/*
 * Command-line tool that parses an XML input, given as a file name or URL, into a DataModel of
 * element paths. It writes a schema document built by ItemData2Dom, plus a text file listing each
 * path with its usage count. Arguments are read first, the input is then parsed by DocumentParser,
 * and the info file and schema are written only when parsing succeeds.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.InputSource;

public class Main
{
  private static final String PROG_NAME = "xml2xsd";
  private static final String DEFAULT_ENCODING = "UTF-8";

  private static void printUsage ()
  {
    System.out.println ("usage: [options] input_filename [output_filename [info_name]]");
    System.out.println ("Available options are:");
    System.out.println ("  -mixed : set mixed attribute on complexType to false.");
    System.out.println ("  +mixed : (default) set mixed attribute on complexType to true.");
    System.out.println ("Notes:");
    System.out.println ("  Parameter input_fileName can be a URL or a fileName.");
  }

  public static void main (String argv[]) 
  {
    long time1 = System.currentTimeMillis();
    long time2 = 0;
    String mixedFlag = null;
    String inFileName = null;
    String outFileName = null;
    String xpathName =null;

    // Up to three plain arguments fill the input, output and info names in that order; a fourth,
    // or any unknown option beginning with - or +, prints usage and stops. When mixed options
    // repeat, the last one wins.
    for (int i = 0; i < argv.length; i++)
    {
      String arg = argv[i];
      if(!(arg.startsWith ("-") || arg.startsWith ("+")))
      {
        if (inFileName == null)
        {
          inFileName = arg;
        }
        else if (outFileName == null)
          outFileName = arg;
        else if (xpathName == null)
          xpathName = arg;
        else
        {
          printUsage ();
          return;
        }
      }
      else {
      
        if(arg.equals ("-mixed"))
          mixedFlag = "-";
        else if(arg.equals ("+mixed"))
          mixedFlag = "+";
        else
        {
          printUsage ();
          return;
        }
      }
    }
 
    if (inFileName == null) {
      printUsage ();
      return;
    }
    // Default names come from Utils.getBasename of the input, with ".xsd" or "_info.txt" appended.
    if (outFileName == null) {
      outFileName = Utils.getBasename (inFileName, false) + ".xsd";
    }
    if (xpathName == null)
    {
      xpathName = Utils.getBasename (inFileName, false) + "_info.txt";
    }

    DocumentParser docParser = new DocumentParser ();
    ItemData[] items = null;

    URL inFileUrl = Utils.fileNameToURL (inFileName);
    
    if (inFileUrl == null)
    {
      System.out.println (PROG_NAME + ": input_filename '" + inFileName + "' is not valid file resource name.");
      return;
    }
    System.out.println ("Processing " + inFileName + " " + outFileName + " " + xpathName);
    // The URL string is passed as the system id, so the parser opens the input itself.
    inFileName = inFileUrl.toString();
    
    docParser.parse (new InputSource(inFileName), null);
      
    time2 = System.currentTimeMillis();
    // Milliseconds are divided by 1000, e.g. 1500 ms prints 1.500000 secs.
    System.out.format ("Parsing time taken is: %f secs\n", (float)((time2-time1)/1000.0)); 

    if (docParser.getStatus ())
    {
      items = docParser.getItemData ();
      // write all xpaths with their usage counts to the info file
      try {
        File xpathFile = new File (xpathName);
        PrintStream ps = new PrintStream (xpathFile);
        docParser.getDataModel().printXPath (ps);
        ps.close ();
      } catch (Exception ex) {
        ex.printStackTrace ();
      }

      // Schema building goes ahead even if the info file could not be written.
      ItemData2Dom domBuilder = new ItemData2Dom (items);
      // Without a mixed option, ItemData2Dom keeps its own default.
      if (mixedFlag!=null)
      {
        domBuilder.setMixed (mixedFlag.equals ("+"));
      }
      XMLDocument doc = domBuilder.getDocument ();
      try
      {
        File outFile = new File (outFileName);
        // The path is canonicalized before opening so the error message below shows the full path.
        outFileName = outFile.getCanonicalPath ();
        FileOutputStream outStream = new FileOutputStream (outFile);
        try
        {
          doc.print (outStream, DEFAULT_ENCODING);
        }
        finally
        {
          // The stream is closed even when printing fails, and the IOException still reaches the
          // catch below.
          outStream.close ();
        }
      }
      catch (IOException ex)
      {
        ex.printStackTrace ();
        System.out.println (PROG_NAME + ": Unable to write to output_filename '" + outFileName + "'.");
      }
      time2 = System.currentTimeMillis();
      System.out.format ("Total time taken is: %f secs\n", (float)((time2-time1)/1000.0)); 
    }
    else
    {
      System.out.println (PROG_NAME + ": Failed to parse document '" + inFileName + "'.");
    }
  }
}
