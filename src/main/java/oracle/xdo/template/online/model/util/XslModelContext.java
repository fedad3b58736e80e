package oracle.xdo.template.online.model.util;

import java.util.Locale;

/**
 * What a table or crosstab model is made for: the model kind (TagDef.TABLE, CROSSTAB), the
 * render kind (TagDef.FO, HTML, XML_DATA), the locale and the number format mask of its values,
 * and the data path the model is rooted at.
 */
public class XslModelContext
{
  private int mObjType;
  private int mRenderType;
  private Locale mLocale;
  private String mFormatMask;
  private String mContextRoot;

  public XslModelContext(int objType, int renderType, Locale locale, String formatMask)
  {
    mObjType = objType;
    mRenderType = renderType;
    mLocale = locale;
    mFormatMask = formatMask;
  }

  public int getObjectType()
  {
    return mObjType;
  }

  public int getRenderType()
  {
    return mRenderType;
  }

  /**
   * @return the locale, null when none was given
   */
  public Locale getLocale()
  {
    return mLocale;
  }

  public String getFormatMask()
  {
    return mFormatMask;
  }

  public void setFormatMask(String mask)
  {
    mFormatMask = mask;
  }

  public String getContextRoot()
  {
    return mContextRoot;
  }

  public void setContextRoot(String path)
  {
    mContextRoot = path;
  }
}
