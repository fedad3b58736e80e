package oracle.xdo.template.rtf.basic;

import java.nio.charset.Charset;

import oracle.xdo.common.log.Logger;

/**
 * Text of RTF templates: the bytes that RTF writes as \'hh stand for characters of a code page
 * given by the language of the text or, without one, by a default encoding.
 */
public class RTFText
{
  /** Mode of convertString: the text holds one character per byte (0..255) to decode. */
  public static final int MODE_BYTES = 0;

  /**
   * @param text text of which each character is a byte of the encoded text.  Text holding a
   *             character above 255 is already decoded and comes back as it is.
   * @param langId RTF language id (\lang), -1 for none.
   * @param defEncoding encoding used when the language gives none.
   * @param mode MODE_BYTES.
   */
  public static String convertString(String text, int langId, String defEncoding, int mode)
  {
    if (text == null || mode != MODE_BYTES)
      return text;
    String enc = getEncoding(langId);
    if (enc == null)
      enc = defEncoding;
    if (enc == null || "ISO-8859-1".equalsIgnoreCase(enc))
      return text;
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++)
    {
      char c = text.charAt(i);
      if (c > 0xFF)
        return text;
      bytes[i] = (byte) c;
    }
    try
    {
      return new String(bytes, Charset.forName(enc));
    }
    catch (Exception e)
    {
      Logger.log("RTFText: unknown encoding " + enc, 4);
      return text;
    }
  }

  /**
   * The code page of the RTF language ids that need one other than the default.
   */
  static String getEncoding(int langId)
  {
    switch (langId)
    {
      case 1041: return "Shift_JIS";
      case 2052: case 4100: return "GBK";
      case 1028: case 3076: case 5124: return "Big5";
      case 1042: return "x-windows-949";
      case 1049: case 1058: case 1059: case 2073: return "windows-1251";
      case 1032: return "windows-1253";
      case 1055: return "windows-1254";
      case 1037: return "windows-1255";
      case 1025: return "windows-1256";
      case 1054: return "x-windows-874";
      case 1045: case 1029: case 1038: case 1050: case 1051: case 1060: return "windows-1250";
      default: return null;
    }
  }
}
