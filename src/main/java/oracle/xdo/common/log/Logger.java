package oracle.xdo.common.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The static log of the XDO library.  Levels: 1 detail, 2 timing, 4 warning, 5 error, 6 fatal.
 * A message is printed to System.err when its level is at least the current level (5 unless set by
 * setLevel or the system property xdo.log.level).  Level 1 is the debug mode, in which logFile keeps
 * a copy of the logged streams in the temporary directory.
 */
public class Logger
{
  private static int sLevel = Integer.getInteger("xdo.log.level", 5).intValue();
  private static PrintStream sOut = System.err;

  public static void init()
  {
    sLevel = Integer.getInteger("xdo.log.level", 5).intValue();
  }

  public static void setLevel(int level)
  {
    sLevel = level;
  }

  public static boolean isEnabled(int level)
  {
    return level >= sLevel;
  }

  public static boolean isDebugMode()
  {
    return sLevel <= 1;
  }

  public static void log(String message, int level)
  {
    log((Object) null, message, level);
  }

  public static void log(Object source, String message, int level)
  {
    if (!isEnabled(level))
      return;
    String src = source == null ? "" : "[" + (source instanceof Class ? ((Class<?>) source).getName()
                                                : source.getClass().getName()) + "] ";
    sOut.println("[" + level + "] " + src + message);
  }

  public static void log(Throwable t)
  {
    log(null, t, 5);
  }

  public static void log(Throwable t, int level)
  {
    log(null, t, level);
  }

  public static void log(Object source, Throwable t)
  {
    log(source, t, 5);
  }

  public static void log(Throwable t, String message, int level)
  {
    log((Object) null, message, level);
    log(null, t, level);
  }

  public static void log(Object source, Throwable t, int level)
  {
    if (!isEnabled(level) || t == null)
      return;
    StringWriter sw = new StringWriter();
    t.printStackTrace(new java.io.PrintWriter(sw));
    log(source, sw.toString(), level);
  }

  /**
   * Copies the stream to the file name in the temporary directory and returns a new
   * stream over the same bytes.
   */
  public static InputStream logFile(InputStream in, String name) throws IOException
  {
    if (in == null)
      return in;
    byte[] data = in.readAllBytes();
    File file = new File(System.getProperty("java.io.tmpdir"), name);
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
    log("Logged " + file.getPath(), 1);
    return new ByteArrayInputStream(data);
  }

  public static Reader logFile(Reader in, String name) throws IOException
  {
    if (in == null)
      return in;
    StringWriter sw = new StringWriter();
    in.transferTo(sw);
    File file = new File(System.getProperty("java.io.tmpdir"), name);
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
    {
      out.write(sw.toString());
    }
    log("Logged " + file.getPath(), 1);
    return new StringReader(sw.toString());
  }

  public static InputStream logFile(InputStream in, String prefix, String suffix) throws IOException
  {
    return logFile(in, prefix + System.currentTimeMillis() + suffix);
  }

  public static Reader logFile(Reader in, String prefix, String suffix) throws IOException
  {
    return logFile(in, prefix + System.currentTimeMillis() + suffix);
  }
}
