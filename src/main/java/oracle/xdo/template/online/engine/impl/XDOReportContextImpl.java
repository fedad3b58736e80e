package oracle.xdo.template.online.engine.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.xdo.template.online.model.api.XDOReportContext;

/**
 * The context of an engine run: its name and kind, its parameters by name, and the entries of
 * the template (.xpt) being read.
 */
public class XDOReportContextImpl implements XDOReportContext
{
  private String mName;
  private IRType mType;
  private Map<String,String> mParams = new HashMap<String,String>();
  private Map<String,byte[]> mResources = new HashMap<String,byte[]>();

  public XDOReportContextImpl(String name, Map<ParamKey,String> params, IRType type)
  {
    mName = name;
    mType = type;
    if (params != null)
    {
      for (Map.Entry<ParamKey,String> e : params.entrySet())
        mParams.put(e.getKey().name(), e.getValue());
    }
  }

  public String getName()
  {
    return mName;
  }

  public IRType getType()
  {
    return mType;
  }

  public Map<String,String> getParameterMap()
  {
    return mParams;
  }

  public String getParameter(ParamKey key)
  {
    return mParams.get(key.name());
  }

  /**
   * Keeps the entries of the template being read.
   */
  public void setResources(Map<String,byte[]> entries)
  {
    mResources = entries == null ? new HashMap<String,byte[]>() : entries;
  }

  public InputStream getResource(String name)
  {
    byte[] b = mResources.get(name);
    return b == null ? null : new ByteArrayInputStream(b);
  }
}
