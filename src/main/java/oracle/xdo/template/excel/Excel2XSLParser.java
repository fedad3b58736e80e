/*
 * Delegates every setter to a single ExcelController, so configuration, template, XSL output path
 * and XLIFF options set here all reach that controller. process runs only the controller's XSL
 * generation, which writes the XSL file and, when extraction is enabled, the XLIFF output; no XML
 * data is merged. The locale is validated and kept in this class's own PropertyManager.
 */
package oracle.xdo.template.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.template.PropertyManager;

/**
 * The public wrapper for ExcelController
 * 
 */
public class Excel2XSLParser 
{
  public static final String RCS_ID = "$Header$";
  
  private ExcelController mExcelCtl =new ExcelController();
  private String mLocale = LocaleUtil.getDefaultLocaleString();
  private PropertyManager mPropertyManager = new PropertyManager();

  public void setLocale(String locale)
  {
    mLocale = LocaleUtil.validate(locale);
    mPropertyManager.setLocale(mLocale);
  }
  public void setLocale(Locale locale)
  {
    setLocale(LocaleUtil.getLocaleString(locale));
  }

  /**
   * Same effect as setConfig(Properties): the controller's property set is replaced, not merged.
   */
  public final void setProperties(Properties prop)
  {
    mExcelCtl.setConfig(prop); 
  }
  public void setConfig(String propName,String propValue)
  {
    mExcelCtl.setConfig(propName,propValue);
  }
  public void setConfig(Properties prop)
  {
    mExcelCtl.setConfig(prop); 
  }
  public void setConfig(InputStream docLevelConfigStream)
         throws IOException
  {
    mExcelCtl.setConfig(docLevelConfigStream);
  }
  public void setConfig(String docLevelConfigPath) throws IOException
  {
    mExcelCtl.setConfig(docLevelConfigPath);
  }

  public void setExtractXLIFF(boolean extractXLIFF)
  {
    mExcelCtl.setExtractXLIFF(extractXLIFF);
  }

  public void setTemplate(String excelFile) throws IOException
  {
    mExcelCtl.setTemplate(excelFile);
  }
  public void setTemplate(InputStream excelTemplateStream)
  { 
    mExcelCtl.setTemplate(excelTemplateStream);
  }

  public void setXSLOutput(String outFile)
  {
    mExcelCtl.setXSLOutput(outFile);
  }
  public void setXLIFFOutput(OutputStream outStream)
  {
    mExcelCtl.setXLIFFOutput(outStream);
  } 
  public void setXLIFFOutput(String path)
         throws IOException
  {
    mExcelCtl.setXLIFFOutput(path);
  } 

  /**
   * Calls generateXSL rather than the controller's process method, so the template workbook is not
   * closed here.
   */
  public void process()
         throws IOException, XDOException
  {
    mExcelCtl.generateXSL();
  }
}
