package oracle.xdo.template.online.model.api;

/**
 * XSL-FO element types; toString gives the FO local name.
 */
public interface Fo
{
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

  Type INSTREAM_FOREIGN_OBJECT = new Type("instream-foreign-object", 1);
}
