package oracle.xdo.common.xliff;

import java.util.Properties;

/**
 * Settings of XLIFF generation and the rule deciding which texts are translatable.
 */
public class CommonXLIFFProperty
{
  private String mSourceLanguage = "en-US";

  public CommonXLIFFProperty()
  {
  }

  /**
   * Reads the settings: xliff-source-language (default en-US), the language of the source texts.
   */
  public void loadProperties(Properties props)
  {
    if (props != null)
      mSourceLanguage = props.getProperty("xliff-source-language", mSourceLanguage);
  }

  public String getSourceLanguage()
  {
    return mSourceLanguage;
  }

  /**
   * A text is translatable when it holds at least one letter; numbers, punctuation, markers and
   * blanks alone are not.
   */
  public boolean canTranslate(String text)
  {
    if (text == null)
      return false;
    for (int i = 0; i < text.length(); i++)
    {
      if (Character.isLetter(text.charAt(i)))
        return true;
    }
    return false;
  }
}
