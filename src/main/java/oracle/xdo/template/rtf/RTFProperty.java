package oracle.xdo.template.rtf;

/**
 * Base of the RTF template objects that take control words.  parseKeyword hands a control word
 * (with or without its numeric parameter) to parseDefaultKeyword, which a subclass overrides for
 * the words it knows; the base knows none.
 */
public class RTFProperty implements Cloneable
{
  public RTFProperty()
  {
  }

  /**
   * @param keyword control word without the backslash.
   * @return true when the word was taken.
   */
  public boolean parseKeyword(String keyword)
  {
    return parseDefaultKeyword(keyword);
  }

  public boolean parseKeyword(String keyword, int parameter)
  {
    return parseDefaultKeyword(keyword, parameter);
  }

  protected boolean parseDefaultKeyword(String keyword)
  {
    return false;
  }

  protected boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return false;
  }
}
