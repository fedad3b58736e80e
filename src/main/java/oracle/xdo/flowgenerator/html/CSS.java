package oracle.xdo.flowgenerator.html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.common.tmp.TmpFile;

/**
 * The style sheet of the generated pages: rules by selector, embedded in each page or written
 * to a file of its own.
 */
public class CSS
{
  private final Map<String, String> mRules = new LinkedHashMap<String, String>();
  private final String mDir;
  private File mFile = null;

  /**
   * @param dir folder of an externalized style sheet (null: the temporary folder)
   */
  public CSS(String dir)
  {
    mDir = dir;
    addRule("body", "font-family:Helvetica,Arial,sans-serif;font-size:12pt;");
    addRule("p", "margin:0pt;");
    addRule("table", "border-collapse:collapse;");
  }

  public void addRule(String selector, String declarations)
  {
    mRules.put(selector, declarations);
  }

  /**
   * @return the rules as style sheet text
   */
  public String getText()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : mRules.entrySet())
      sb.append(e.getKey()).append(" {").append(e.getValue()).append("}\n");
    return sb.toString();
  }

  /**
   * @return the file an externalized style sheet goes to
   */
  public File getFile() throws IOException
  {
    if (mFile == null)
      mFile = TmpFile.createTmpFile("xdocss", ".css", mDir);
    return mFile;
  }

  /**
   * Writes the rules to the style sheet's own file.
   */
  public void outputToTmpFile() throws IOException
  {
    try (OutputStream out = new FileOutputStream(getFile()))
    {
      out.write(getText().getBytes(StandardCharsets.UTF_8));
    }
  }
}
