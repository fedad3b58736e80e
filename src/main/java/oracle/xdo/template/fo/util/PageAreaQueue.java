/*
 * Buffers PageArea objects in memory up to a per-queue limit and spills the overflow to temporary
 * files. put fills the primary queue, then a secondary one; each time the secondary fills, it is
 * serialized under mTmpDir and its path is queued in mFileList. get drains the primary, then
 * reloads the spilled files one by one, then promotes the secondary, which keeps pages in the
 * order they were put. A page that is not yet ready to render is held back and returned first by
 * the next get.
 */
package oracle.xdo.template.fo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.xdo.common.lang.Bidi;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.IDManager;
import oracle.xdo.template.fo.area.PageArea;

public class PageAreaQueue
{
  /*
    A queue system to control page size limits.
    we use 2 queues and watch size. When the second
    queue reaches its limit, it is written out to a
    temporary file and a new second queue is started.
  */
  
  private final byte BUF_PRIM = 0;
  private final byte BUF_SECOND = 1;

  private byte mCurBuffer;
  private LengthQueue mPrimary;
  private LengthQueue mSecondary;
  private LengthQueue mCurrent;
  private Queue mFileList;
  private int mLimit;
  /**
   * Holds a page that get handed out but that was not ready to render; the next get returns it
   * before anything else, so no later page overtakes it.
   */
  private Object mNextObject;

  private String mTmpDir;

  public PageAreaQueue (int limit, String tmp)
  {
    String sep = System.getProperty ("file.separator");
    mLimit = limit;
    mNextObject = null;
    // The separator is appended when missing so file names can be joined directly, e.g. "/tmp"
    // becomes "/tmp/" where the separator is "/".
    if (tmp.endsWith (sep))
    {
      mTmpDir = tmp;
    }
    else
    {
      mTmpDir = tmp + sep;
    }
    mPrimary = new LengthQueue (limit);
    mSecondary = new LengthQueue (limit);
    mCurrent = mPrimary;
    mCurBuffer = BUF_PRIM;
    mFileList = new Queue ();
  }

  public void put (PageArea pa)
  {
    if (mCurBuffer == BUF_PRIM)
    {
      try
      {
        mCurrent.put (pa);
      }
      catch (IndexOutOfBoundsException e)
      {
        // LengthQueue.put signals a full queue by throwing IndexOutOfBoundsException; the page is
        // then retried on the secondary queue.
        mCurrent = mSecondary;
        mCurBuffer = BUF_SECOND;
        put (pa);
      }
    }
    else 
    {
      try
      {
        mCurrent.put (pa);
      }
      catch (IndexOutOfBoundsException e)
      {
        // The spilled file holds pages older than any that will go into the new secondary, which
        // is why get reads files before the secondary.
        serializeQueue (mCurrent);
        mSecondary = new LengthQueue (mLimit);
        mCurrent = mSecondary;
        mCurBuffer = BUF_SECOND;
        put (pa);
      }
    }
  }

  public PageArea get (IDManager idmgr, Generator gen, Bidi bidi)
  {
    PageArea o = (PageArea) get ();
    if (o == null) return null;
    if (!o.readyToRender (idmgr, gen, bidi))
    {
      mNextObject = o;
      return null;
    }
    mNextObject = null;
    return o;
  }

  public Object get ()
  {
    Object o = mNextObject;
    mNextObject = null;
    if (o == null)
      o = mPrimary.get();
    if (o != null) return o;
    String fpath = (String) mFileList.get (); 
    if (fpath != null)
    {
      mPrimary = deSerializeQueue (fpath);
      o = mPrimary.get ();
    }
    else if (mSecondary.size() > 0)
    {
      mCurrent = mPrimary = mSecondary;
      mSecondary = new LengthQueue (mLimit);
      mCurBuffer = BUF_PRIM;
      o = mPrimary.get();
    }
    return o;
  }

  private void serializeQueue (Queue tobeSerialized)
  {
    try
    {
      File fname = TmpFile.createTmpFile ("xdo", ".paq", mTmpDir);
      FileOutputStream fo = new FileOutputStream (fname);
      BufferedOutputStream bos = new BufferedOutputStream (fo, 131000);
      ObjectOutputStream out = new ObjectOutputStream (bos);
      out.writeObject (tobeSerialized);
      out.flush ();
      bos.close ();
      fo.close ();
      mFileList.put (fname.getAbsolutePath ());
    }
    catch (Exception e) 
    {
      e.printStackTrace ();
      System.exit (1);
    }
  }

  private LengthQueue deSerializeQueue (String filePath)
  {
    LengthQueue result = null;

    try 
    {
      File f = new File (filePath);
      FileInputStream fi = new FileInputStream (f);
      BufferedInputStream bis = new BufferedInputStream (fi, 131000);
      ObjectInputStream in = new ObjectInputStream (bis);
      result = (LengthQueue) in.readObject ();
      in.close ();
      bis.close ();
      fi.close ();
      f.delete ();
    }
    catch (Exception e) 
    {
      e.printStackTrace ();
      System.exit (1);
    }
    return result;
  }
  
}
