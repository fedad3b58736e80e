package oracle.xdo.common.xliff;

/**
 * One translation unit of an XLIFF document: an id, the source text and its translation (target),
 * with an optional maximum width (negative for none) and note.
 */
public class TransUnit
{
  private final String mId;
  private final String mSource;
  private final String mTarget;
  private final int mMaxWidth;
  private final String mNote;

  public TransUnit(String id, String source, String target, int maxWidth, String note)
  {
    mId = id;
    mSource = source;
    mTarget = target;
    mMaxWidth = maxWidth;
    mNote = note;
  }

  public String getId()
  {
    return mId;
  }

  public String getSourceValue()
  {
    return mSource;
  }

  public String getTargetValue()
  {
    return mTarget;
  }

  public int getMaxWidth()
  {
    return mMaxWidth;
  }

  public String getNote()
  {
    return mNote;
  }
}
