package oracle.xdo.template.online.model.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Element types of the model, looked up by element name in mMap.
 */
public interface Elem
{
  /**
   * Element name to Type; XDOElement.getType reads it.
   */
  Map mMap = new HashMap();

  // final class used as enum
  final class Type
  {
    String mType;
    int mIntSeqId = 0;

    public Type(String typeName, int seqId)
    {
      mType = typeName;
      mIntSeqId = seqId;
    }

    public String getTypeName()
    {
      return mType;
    }

    public int getSeqId()
    {
      return mIntSeqId;
    }

    @Override
    public String toString()
    {
      return mType;
    }
  }
}
