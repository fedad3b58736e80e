/*
 * Command-line entry that turns an RTF template into an XLIFF file with RTFProcessor and then
 * checks that file with CommonXliffChecker, printing the messages it collects. The generated XSL
 * goes to an in-memory buffer and is not saved, and the optional config path is passed to both the
 * processor and the checker.
 */
package oracle.xdo.common.xliff.checker;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.RTFProcessor;

/**
 * XLIFFChecker is a standalone application to manage XLIFF.
 **/
public class XLIFFChecker {
        
    protected final static void usage() {
        Logger.log("Usage: java oracle.xdo.template.rtf.XLIFFChecker [-config <config.xml>] input.rtf output.xliff",
                   5);
    }

    public final static void main(String args[]) throws XDOException {
        Logger.init();
        int i = 0;
        String config = "";
        FileInputStream rtfstream = null;
        String rtf = "";
        String xliff = "";
        ByteArrayOutputStream xslStream = new ByteArrayOutputStream();

        // With fewer than two arguments only the usage text is logged, and the program exits with
        // status 0.
        if (args.length < 2) {
            usage();
            System.exit(0);
        } else {
            try {
                // The last two arguments are always taken as the RTF input and the XLIFF output,
                // and "-config" takes the argument after it as the path; e.g. "-config c.xml
                // in.rtf out.xlf" sets all three.
                for (i=0; i < args.length; i++) {
                    if (args[i].equalsIgnoreCase("-config")) {
                        i++;
                        config = args[i];
                    } else if (i == (args.length - 2)) {
                        rtf = args[i];
                    } else if (i == (args.length - 1)) {
                        xliff = args[i];
                    }
                }

                RTFProcessor p = new RTFProcessor(rtf);
                p.setConfig(config);            
                p.setExtractXLIFF(true);
                p.setXLIFFOutput(xliff);
                p.setOutput(xslStream);
                p.process();
                CommonXliffChecker checker = new CommonXliffChecker(xliff);
                // An empty config path keeps the checker's four default categories.
                if (config.length() > 0)
                    checker.setConfig(config);
                // Checks in memory (no _updated file is written) and prints the collected messages.
                checker.checkXliff();
                System.out.println(checker.getErrorMessage());
            } catch (Exception e) {
                // Only the message text is kept when the error is rethrown.
                throw new XDOException(e.getMessage());
            } finally {
                try {
                    if( rtfstream != null )
                        rtfstream.close();
                } catch( Exception e ) {}
            }
        }
    }        

}
