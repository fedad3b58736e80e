/*
 * Collects RTF document-variable entries and turns them into Properties. Text accumulates in one
 * RTFDocVar, and each group closed while mLevel is 1 stores that entry, so the list alternates
 * between names and values. generateDocVarProperties pairs each name starting with "xdo" with the
 * following entry, decoded from Base64 as UTF-8. The Properties object is created in endgroup, so
 * both lookups need at least one endgroup call first.
 */
package oracle.xdo.template.rtf.group;

import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.encoding.Base64Util;

// The group used to store meta data of docvar
public final class RTFDocVarGroup extends RTFGroup
{
    public static final String PROPERTY_NAME = "docvarEX";
    protected Vector mDocVars = null;
    protected RTFDocVar mCurrentDocVar = null;
    protected Properties mDocVarProp = null;

    public RTFDocVarGroup()
    {
      super(PROPERTY_NAME);
      mDocVars = new Vector(10);
      mLevel = 0;
    }

    public Vector getDocVars()
    {
      return mDocVars;
    }


    public void handleText(String text)
    {
        if (mCurrentDocVar == null)
          {
              mCurrentDocVar = new RTFDocVar();
              mCurrentDocVar.parseText(text);
          }
        else
                 mCurrentDocVar.parseText(text);
    }

    /**
     * Every keyword is consumed and ignored.
     */
    public boolean handleKeyword(String keyword)
    {
      return true;
    }

    public boolean handleKeyword(String keyword, int parameter)
    {
      return true;
    }

    public Properties generateDocVarProperties()
    {
      for (int i = 0; i < mDocVars.size(); i ++)
        {
          String key = ((RTFDocVar)mDocVars.elementAt(i)).getText();

          String decoded_value = "";

          // only docvars named "xdo..." are kept; the next docvar holds the Base64 value
        if(key.startsWith("xdo"))
          {
            // Advancing i here also makes the loop skip the value entry on its next pass. A name
            // in the last position has no value, and elementAt throws.
            String value =
            ((RTFDocVar)mDocVars.elementAt(++i)).getText();
             byte[] bytes = Base64Util.decode(value);
            try {
                         decoded_value = new String(bytes, "utf-8");
            } catch (Exception e) { //UnsupportedEncodingException, if UTF-8 is not supported on the system
               e.printStackTrace();
            } finally {
               // Runs whether decoding succeeded or not: an empty result, or a failed charset,
               // falls back to the raw Base64 text.
               if(decoded_value.equalsIgnoreCase(""))
                  decoded_value = value;
            }
            // The first occurrence wins, so a repeated name keeps its earlier value.
            if (!mDocVarProp.containsKey(key))
              {
                mDocVarProp.put(key, decoded_value);
              }
           }
          }
      return mDocVarProp;
    }

    public String getDocVarByName(String varName)
    {
      String value = mDocVarProp.getProperty(varName);
      return value;
    }

    public void begingroup()
    {
      mLevel ++;
      // Deeper nesting only logs a warning; its text still goes to the current entry.
      if (mLevel > 1)
        warning("Unsupported embeded group in info group");

    }

    public void endgroup()
    {
      if (mDocVarProp == null)
        mDocVarProp = new Properties();
      if (mLevel == 1)
        {
          mDocVars.addElement(mCurrentDocVar != null ? mCurrentDocVar : new RTFDocVar());
          mCurrentDocVar = null;
        }
      mLevel --;
    }
}
