/*
 * Gives callers one entry point to the online report engine. A lazily created shared instance
 * wraps an XDOReportProcessFactoryImpl and passes every context and engine request through to it.
 * Static helpers go straight to the XPTDataHandlerImpl singleton to list the data fields that an
 * .xpt template uses. An engine is always built from a context, either supplied by the caller or
 * created here from an IRType. main is a manual driver: it builds contexts and engines from local
 * files, transforms one chart, and prints the used data fields of several .xpt files.
 */
package oracle.xdo.template;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.engine.impl.XDOReportProcessFactoryImpl;
import oracle.xdo.template.online.engine.util.XDOReportProcessFactory;
import oracle.xdo.template.online.model.api.XDOReportContext;
import oracle.xdo.template.online.model.api.XPTDataHandler;
import oracle.xdo.template.online.model.util.XPTDataHandlerImpl;

/**
 * Facade for creating online report engines and contexts.
 */

public class OnlineReportProcessor
{
  protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template");

  /**
   * Created on the first call to instance() and reused on every call after that.
   */
  private static OnlineReportProcessor sBuilderHelper = null;
  /**
   * Each createReportContext and createReportEngine call here delegates to this factory.
   */
  private XDOReportProcessFactory mFactory = null;

  private OnlineReportProcessor()
  {
    mFactory = new XDOReportProcessFactoryImpl();
    if (mFactory == null)
    {
      sLog.severe("Creation of XDOReportProcessFactory failed!");
    }
  }

  /**
   * Returns the same object on every call after the first; main is the only other place that calls
   * the private constructor.
   */
  public static OnlineReportProcessor instance()
  {
    if (sBuilderHelper == null)
    {
      sBuilderHelper = new OnlineReportProcessor();
    }
    return sBuilderHelper;
  }

  /**
   * Hands back the handler singleton itself, so callers share its state with the static helpers
   * below.
   */
  public static XPTDataHandler getDataHandler()
  {
    return XPTDataHandlerImpl.instance();
  }

  public static Set<String> getUsedDataFields(InputStream xptInputStream)
      throws XDOModelException
  {
    XPTDataHandler dataHandler = XPTDataHandlerImpl.instance();
    // The path-based overload also ends here, so both routes use the same handler call with the
    // flag set to true.
    return dataHandler.getUsedDataFields(xptInputStream, true);
  }

  public static Set<String> getUsedDataFields(String xptFileUrl)
      throws XDOModelException
  {
    try
    {
      // The argument is opened by FileInputStream, so it must be a filesystem path rather than a
      // URL.
      InputStream zippedInput = new FileInputStream(xptFileUrl);
      return getUsedDataFields(zippedInput);
    }
    catch (FileNotFoundException e)
    {
      // A missing file reaches the caller as XDOModelException, carrying the path and the original
      // cause.
      throw new XDOModelException("Failed in zipped input file: "
                                  + xptFileUrl, e);
    }
  }

  public XDOReportEngine createReportEngine(XDOReportContext ctx)
      throws XDOEngineException
  {
    return mFactory.createReportEngine(ctx);
  }

  public XDOReportEngine createReportEngine(XDOReportContext.IRType irType)
      throws XDOEngineException
  {
    // Each call builds a fresh context from irType, so engines created this way never share a
    // context.
    XDOReportContext ctx = createReportContext(irType);
    return mFactory.createReportEngine(ctx);
  }

  public XDOReportContext createReportContext(String ctxName,
                                              Map<XDOReportContext.ParamKey, String> params,
                                              int srcType)
  {
    // All three arguments pass straight to the factory; main calls this with null params and a
    // srcType of 0 or 2.
    return mFactory.createReportContext(ctxName, params, srcType);
  }

  public XDOReportContext createReportContext(String ctxName)
  {
    return mFactory.createReportContext(ctxName);
  }

  public XDOReportContext createReportContext(XDOReportContext.IRType irType)
  {
    return mFactory.createReportContext(irType);
  }

  private static void print(Set<String> data)
  {
    Iterator it = data.iterator();
    while (it.hasNext())
    {
      System.out.println(it.next());
    }
  }

  public static void main(String[] args)
  {
    OnlineReportProcessor rp = new OnlineReportProcessor();
    String dataFile =
        "C:/user/My Documents/SampleBugReportlog.xml";
    String file = "C:/user/My Documents/Gauges.xpt";
    try
    {
      // create InputStream for getting used fields.
      InputStream zippedInput = new FileInputStream(file);
      InputStream repInputStream = new FileInputStream(file);
      InputStream dataSource = new FileInputStream(dataFile);

      // create ReportEngine
      OnlineReportProcessor ooRptProcessor = OnlineReportProcessor.instance();
      // This context has an empty name, no parameter map and source type 0.
      XDOReportContext rptCtx =
        ooRptProcessor.createReportContext("", null, 0);
      XDOReportEngine engine = ooRptProcessor.createReportEngine(rptCtx);

      String xslOutFile0 =
          "C:/user/My Documents/xslfo_0.xsl";
      FileOutputStream xslOutput =
        new FileOutputStream(xslOutFile0);

      // instance() returns the same object as ooRptProcessor above, so both contexts come from one
      // factory.
      OnlineReportProcessor ooRptProcessor0 = OnlineReportProcessor.instance();
      XDOReportContext rptCtx0 =
        ooRptProcessor0.createReportContext("Chart", null, 2);
      XDOReportEngine chartEngine =
        ooRptProcessor0.createReportEngine(rptCtx0);

      String file0 =
          "C:/user/My Documents/multi_labels_measures_3.xpt";
      InputStream bais = new FileInputStream(file0);

      // Transform the chart with the report engine.
      chartEngine.transformChart(bais);

      String[] filterPath = null;
      String[] filterVal = null;
      long t1 = System.currentTimeMillis();

      String file1 =
          "C:/user/My Documents/SampleBugReport.xpt";
      String file2 =
          "C:/user/My Documents/BugTrendSummaryCharts.xpt";
      String file3 =
          "C:/user/My Documents/condFormatTableBug.xpt";
      String file4 =
          "C:/user/My Documents/FilterCondFormatTable3.xpt";
      try
      {
        InputStream input1 = new FileInputStream(file1);
        InputStream input2 = new FileInputStream(file2);
        InputStream input3 = new FileInputStream(file3);
        InputStream input4 = new FileInputStream(file4);

        // Each file goes through the data handler directly, the same call that
        // getUsedDataFields(InputStream) makes.
        Set<String> xpathSet1 = getDataHandler().getUsedDataFields(input1);
        print(xpathSet1);
        System.out.println("\n");
        Set<String> xpathSet2 = getDataHandler().getUsedDataFields(input2);
        print(xpathSet2);
        System.out.println("\n");
        Set<String> xpathSet3 = getDataHandler().getUsedDataFields(input3);
        print(xpathSet3);
        System.out.println("\n");
        Set<String> xpathSet4 = getDataHandler().getUsedDataFields(input4);
        print(xpathSet4);
        System.out.println("\n");

        // Testing to use the zipped xpt input file to get used data fields.
        System.out.println("\nUse zipp file input: ");
        // zippedInput was opened on the first file at the start of main and is read only here.
        Set<String> xpathSet5 = getUsedDataFields(zippedInput);
        print(xpathSet5);
      }
      catch (XDOModelException e)
      {
        // Lookup errors are printed and main goes on to its end without rethrowing.
        e.printStackTrace();
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (XDOEngineException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
