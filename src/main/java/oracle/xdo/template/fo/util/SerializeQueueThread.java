/*
 * Writes a queue on its own thread to a file named after the current time in milliseconds,
 * relative to the working directory, then adds that name to a shared file list; setParameters must
 * be called before start, and any failure ends the JVM.
 */
package oracle.xdo.template.fo.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class SerializeQueueThread extends Thread
{
  private Queue mTobeSerialized;
  private Queue mFileList;

  public void setParameters (Queue tobeSerialized, Queue fileList)
  {
    mTobeSerialized = tobeSerialized;
    mFileList = fileList;
  }

  public void run ()
  {
    
    try
    {
      String fname = String.valueOf (System.currentTimeMillis ());
      FileOutputStream fo = new FileOutputStream (fname);
      BufferedOutputStream bos = new BufferedOutputStream (fo, 2048);
      ObjectOutputStream out = new ObjectOutputStream (bos);
      out.writeObject (mTobeSerialized);
      out.flush ();
      bos.flush ();
      fo.close ();
      mFileList.put (fname);
    }
    catch (Exception e) 
    {
      e.printStackTrace ();
      System.exit (1);
    }
  }
}
