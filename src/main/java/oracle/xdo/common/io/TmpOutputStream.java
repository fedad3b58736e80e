package oracle.xdo.common.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An output buffer, held in memory or spooled to a temporary file, into which sections can be
 * inserted later: mark() opens an empty section at the current end and returns its number;
 * between startInsert(n) and endInsert() writes go to the end of section n. outputTo writes the
 * main data with each section at the place where it was marked. Text is written as ISO-8859-1.
 */
public class TmpOutputStream extends OutputStream
{
  private File mFile;
  private OutputStream mMain;
  private long mMainSize = 0;

  /** Offsets in the main data at which each section was marked. */
  private Vector mMarks = new Vector();
  private Vector mSections = new Vector();
  private ByteArrayOutputStream mInsert = null;

  /** Keeps the data in memory. */
  public TmpOutputStream()
  {
    mMain = new ByteArrayOutputStream();
  }

  /** Spools the main data to the file, which close() deletes. */
  public TmpOutputStream(File file) throws IOException
  {
    mFile = file;
    mMain = new BufferedOutputStream(new FileOutputStream(file));
  }

  public void write(int b) throws IOException
  {
    if (mInsert != null)
    {
      mInsert.write(b);
    }
    else
    {
      mMain.write(b);
      mMainSize++;
    }
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (mInsert != null)
    {
      mInsert.write(b, off, len);
    }
    else
    {
      mMain.write(b, off, len);
      mMainSize += len;
    }
  }

  public void print(String s) throws IOException
  {
    write(s.getBytes("ISO-8859-1"));
  }

  public void println(String s) throws IOException
  {
    print(s + "\n");
  }

  /** Opens an empty section at the current end of the main data and returns its number. */
  public int mark()
  {
    mMarks.add(Long.valueOf(mMainSize));
    mSections.add(new ByteArrayOutputStream());
    return mSections.size() - 1;
  }

  public void startInsert(int section)
  {
    mInsert = (ByteArrayOutputStream)mSections.elementAt(section);
  }

  public void endInsert()
  {
    mInsert = null;
  }

  /** Writes everything, each section at its mark, to out. */
  public void outputTo(OutputStream out) throws IOException
  {
    mMain.flush();
    InputStream in = mFile == null
      ? new java.io.ByteArrayInputStream(((ByteArrayOutputStream)mMain).toByteArray())
      : new FileInputStream(mFile);
    try
    {
      long pos = 0;
      for (int i = 0; i < mMarks.size(); i++)
      {
        long mark = ((Long)mMarks.elementAt(i)).longValue();
        copy(in, out, mark - pos);
        pos = mark;
        ((ByteArrayOutputStream)mSections.elementAt(i)).writeTo(out);
      }
      copy(in, out, mMainSize - pos);
    }
    finally
    {
      in.close();
    }
    out.flush();
  }

  private static void copy(InputStream in, OutputStream out, long len) throws IOException
  {
    byte[] buf = new byte[8192];
    while (len > 0)
    {
      int n = in.read(buf, 0, (int)Math.min(buf.length, len));
      if (n < 0)
        throw new IOException("Temporary data is shorter than written");
      out.write(buf, 0, n);
      len -= n;
    }
  }

  public void close() throws IOException
  {
    mMain.close();
    if (mFile != null)
      mFile.delete();
  }
}
