/*
 * Accumulates paragraph text from an RTF stream. parseText appends converted text to the current
 * line buffer, endgroup moves a non-empty buffer into the list of finished lines, and the getText
 * methods join the finished lines and then the buffer. Flags such as _ignore, _unicode and _caps
 * steer how each piece of text is appended. A clone keeps these flags but starts with no text.
 */
package oracle.xdo.template.rtf.common;

import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.group.RTFGroupProvider;

public class RTFTemplateParagraph extends RTFProperty
                                  implements Cloneable
{
    public final static String RCS_ID =
        "$Header$";

    private static Vector properties = new Vector();

    /**
     * Finished lines in order; getText(boolean) tolerates elements that are not strings, while
     * getText() casts each one to String.
     */
    protected Vector _formerLines;

    /**
     * The last line to be parsed, this is to
     * allow false paragraph separator insersion.
     */
    protected StringBuffer _lastLine;
    protected RTFGroupProvider _groupProvider;
    // Language ID, default: -1
    protected int _lang = -1;
    // If the current block has unicode character
    protected boolean _unicode = false;


    protected boolean _intbl;
    protected boolean _ignore;
    protected boolean _trowd;
    protected String _defaultEncoding = "ISO-8859-1";

    protected boolean _caps;
    protected int _itap = 0;


    protected transient boolean _finalize = false;

    protected int _f;

    public RTFTemplateParagraph()
    {
      super();
      _formerLines = new Vector(5);
      _lastLine = new StringBuffer();
      _caps = false;
      _f = -1;
    }
  public RTFTemplateParagraph(RTFGroupProvider provider)
  {
    this();
    _groupProvider = provider;
  }

    /**
     * With pure true only String elements are joined, so other objects are dropped; with pure
     * false every element is rendered through String.valueOf. The current line is appended in both
     * cases.
     */
    protected String getText(boolean pure)
    {
      StringBuffer sb = new StringBuffer(512);
      Object element = null;
      for(int i=0; i < _formerLines.size(); i++)
        {
          element = _formerLines.elementAt(i);
          if(pure && element instanceof String)
            sb.append(String.valueOf(element));
          else if(!pure)
            sb.append(String.valueOf(element));
        }

      sb.append(_lastLine.toString());
      return sb.toString();
    }

    /**
     * Returns an empty string when there is no text; otherwise it does the same join as
     * getText(false), but every finished line must be a String.
     */
    public String getText()
    {
      StringBuffer sb = new StringBuffer();
      if(hasText())
      {
        for(int i=0; i < _formerLines.size(); i++)
          sb.append((String)_formerLines.elementAt(i));
        sb.append( _lastLine );
      }
      return sb.toString();
    }

    public void cleanText()
    {
      _formerLines = new Vector(2);
      _lastLine = new StringBuffer(64);
    }

    /**
     * super.clone is shallow, so without cleanText the copy would share _formerLines and _lastLine
     * with the original. A clone failure is logged and yields null.
     */
    public final synchronized Object clone()
    {
      try
      {
        RTFTemplateParagraph rtfp = (RTFTemplateParagraph) super.clone();
        rtfp.cleanText();
        return rtfp;
      }catch(CloneNotSupportedException e)
         {
          Logger.log(e,5);
          return null;
         }
    }

    /**
     * Emptying the buffer lets the same StringBuffer collect the next line.
     */
    protected static final void addLine(Vector lines, StringBuffer sb)
    {
        lines.addElement(sb.toString());
        sb.setLength(0);
    }

    public void endgroup()
    {
      if(_lastLine.length() >0)
        addLine(_formerLines, _lastLine);
    }

    /**
     * Add text to the paragraph object.
     * @param ch the char to append.
     */
    protected boolean parseText(char ch)
    {
      return parseText(new StringBuffer(1).append(ch).toString());
    }

    /**
     * _unicode covers a single call: that text is appended unconverted and the flag is cleared, so
     * the next call goes through RTFText.convertString again. With _ignore set the text is dropped
     * but true is still returned.
     */
    public boolean parseText(String t)
    {
      String text;
      if(_caps)
        text = t.toUpperCase();
      else
        text = t;

      if(!_ignore)
        if(!_unicode)
          _lastLine.append(RTFText.convertString(text, _lang,
                                                 _defaultEncoding,0));
        else
        {
          _lastLine.append(text);
          _unicode = false;
        }
      return true;
    }

    public boolean handleKeyword(String keyword)
    {
      return false;
    }

    /**
     * Both quote keywords become a plain apostrophe.
     */
    protected boolean parseDefaultKeyword(String keyword)
    {
      if(keyword.equals("lquote")||keyword.equals("rquote"))
        return parseText("'");
      else return false;
    }

    public final boolean hasText()
    {
      return _lastLine.length() > 0 || _formerLines.size() > 0;
    }

    public final int getItap()
    {
      return _itap;
    }

    public final boolean getIntbl()
    {
      return _intbl;
    }

    public final boolean getTrowd()
    {
      return _trowd;
    }

    /**
     * Raises the nesting depth to at least 1: a depth of 0 becomes 1, while 2 stays 2.
     */
    public final void setIntbl()
    {
      _intbl = true;
      if(_itap < 1)
        _itap = 1;
    }

    public final void  markFinal()
    {
      _finalize = true;
    }

}
