package oracle.xdo.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive held in a Cache: its entries can be read, and an entry can be written, which
 * rewrites the archive inside the same Cache (the other entries keep their order and content).
 */
public class ZipFile
{
  private final Cache mCache;
  private final ArrayList<ZipEntry> mEntries = new ArrayList<ZipEntry>();
  private final ArrayList<byte[]> mData = new ArrayList<byte[]>();

  public ZipFile(Cache cache) throws IOException
  {
    mCache = cache;
    ZipInputStream zin = new ZipInputStream(new CacheInputStream(cache));
    ZipEntry entry;
    while ((entry = zin.getNextEntry()) != null)
    {
      mEntries.add(entry);
      mData.add(zin.readAllBytes());
    }
    zin.close();
  }

  /**
   * @return the entry of that name, or null
   */
  public ZipEntry getEntry(String name)
  {
    int i = indexOf(name);
    return i < 0 ? null : mEntries.get(i);
  }

  /**
   * @return the uncompressed content of the entry
   */
  public InputStream getInputStream(ZipEntry entry) throws IOException
  {
    int i = indexOf(entry.getName());
    if (i < 0)
      throw new IOException("No entry " + entry.getName());
    return new ByteArrayInputStream(mData.get(i));
  }

  /**
   * Writes an entry with the data read from the stream: in place of an entry of the same name when
   * replace is set (an existing entry is left as it is otherwise), else at the end.  The archive
   * in the Cache is rewritten.
   */
  public void writeEntry(String name, InputStream data, boolean replace) throws IOException
  {
    int i = indexOf(name);
    if (i >= 0 && !replace)
      return;
    byte[] bytes = data.readAllBytes();
    if (i >= 0)
    {
      // the entry keeps its place, method, time, comment and extra field
      mData.set(i, bytes);
    }
    else
    {
      mEntries.add(new ZipEntry(name));
      mData.add(bytes);
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream zout = new ZipOutputStream(bos);
    for (int k = 0; k < mEntries.size(); k++)
    {
      ZipEntry old = mEntries.get(k);
      byte[] content = mData.get(k);
      ZipEntry entry = new ZipEntry(old.getName());
      if (old.getTime() != -1)
        entry.setTime(old.getTime());
      if (old.getComment() != null)
        entry.setComment(old.getComment());
      if (old.getExtra() != null)
        entry.setExtra(old.getExtra());
      if (old.getMethod() == ZipEntry.STORED)
      {
        CRC32 crc = new CRC32();
        crc.update(content);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
      }
      zout.putNextEntry(entry);
      zout.write(content);
      zout.closeEntry();
      mEntries.set(k, entry);
    }
    zout.close();
    mCache.set(bos.toByteArray());
  }

  private int indexOf(String name)
  {
    for (int i = 0; i < mEntries.size(); i++)
    {
      if (mEntries.get(i).getName().equals(name))
        return i;
    }
    return -1;
  }
}
