package oracle.xdo.common.io.tree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.xdo.XDOIOException;
import oracle.xdo.common.io.BufferedRandomAccessFile;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.LimitedCache;
import oracle.xdo.common.util.LimitedCacheReleaseHandler;

/**
 * Storage for navigable and searchable tree structure
 *  NavigableTree isn't aware of type of LeafData.  This aware happens only at LeafNode level.
 * The type information must be specified by user.
 * Actual caching object is 'LimitedCache' per a type or hierarchical rule.
 */
public class NavigableTree implements LimitedCacheReleaseHandler
{

  /** Internal management of the current/first for each type */
  static class TypeData
  {
    LeafNode mFirstNode;
    LeafNode mCurNode;
  }
  private ByteArrayOutputStream mByteArrayOS = new ByteArrayOutputStream(2048);
  private RandomAccessFile mRAF;
  private ArrayList<String> mError = new ArrayList<String>(8);
  private LeafDataFactory mLDataFactory;
  private LeafNode mRoot;
  private HashMap<Integer, LimitedCache> mCache = new HashMap<Integer, LimitedCache>(17);
  private HashMap<Integer, TypeData> mTypeData = new HashMap<Integer, TypeData>(17);
  private int mCacheBy = CACHE_GLOBAL;
  private int mCacheSize = 101;

  /** Single global cache */
  public static final int CACHE_GLOBAL = 0;

  /** Cache based on hierarchy/depth */
  public static final int CACHE_BY_LEVEL = 1;

  /** Cache based on parent's data type */
  public static final int CACHE_BY_PARENT_TYPE = 2;

  /** Cache based on data type */
  public static final int CACHE_BY_TYPE = 3;


  /**
   * @param ldf Factory for generating user-specific concrete LeafData objects
   * @param cacheBy criteria to create cache sets
   * @param cacheSize size of each cache set; values outside 50..9999 keep the default
   */
  public NavigableTree(LeafDataFactory ldf,
                       int cacheBy,
                       int cacheSize)
  {
    mLDataFactory = ldf;
    mCacheBy = cacheBy;
    // Sizes outside 50..9999 keep the default of 101.
    if (cacheSize < 50 || cacheSize >= 10000)
    {
      // Do nothing
    } else
    {
      mCacheSize = cacheSize;
    }
  }

  /**
   * Return the error messages happened during the operations
   */
  public String[] getErrors()
  {
    if (mError.size() > 0)
    {
      return mError.toArray(new String[mError.size()]);
    } else
    {
      return null;
    }
  }

  /**
   * Opens the file for read/write and creates the root node
   */
  public void open(File file)
  {
    try
    {
      // clear() runs first, so errors from an earlier use are dropped, and mRoot is null, which
      // lets createNode take the root branch. If opening fails, mRoot stays null.
      close(); // runs clear() and closes any file left open by an earlier open
      mRAF = new BufferedRandomAccessFile(file, "rw", 4096);
      mRoot = createNode(null, null); // Set mRoot
    } catch (Exception e)
    {
      if (file != null)
      {
        mError.add("Failed to open file '" + file.toString() + "' for read/write mode.");
      } else
      {
        mError.add("Failed to open a null file.");
      }
      Logger.log(this, e);
    }
  }

  private void clear()
  {
    mRoot = null;
    mError.clear();
    mCache.clear();
    mTypeData.clear();
  }

  /**
   * The root goes first because it is not held by any LimitedCache.
   */
  private void flush()
  {
    // Flushes root node
    releaseCacheItem(mRoot);

    Iterator<LimitedCache> iter = mCache.values().iterator();
    while (iter.hasNext())
    {
      LimitedCache lcache = iter.next();
      Object[] arr = lcache.getAllCacheValues();
      for (int i = 0; i < arr.length; i++)
      {
        releaseCacheItem(arr[i]);
      }
    }
  }

  /**
   * Return the (virtual) root node.  This root node contains nothing.
   */
  public LeafNode getRoot()
  {
    return mRoot;
  }

  /**
   * Create new LeafNode under parent.
   * The input LeafData can be null only when the root node is created.
   */
  public LeafNode createNode(LeafNode parent, LeafData data) throws XDOIOException
  {
    LeafNode result = null;

    // The virtual root is written at offset 0; every other node is appended at the current end of
    // the file. A non-root call must pass non-null data, because the node is attached to it.
    if (parent == null && data == null && mRoot == null)
    {
      // Create a virtual root node.
      result = new LeafNode(null, null);

      //update the file after making the node
      result.writeNode(mRAF, 0, false, mByteArrayOS);
      mRoot = result;
    } else
    {
      LeafNode myParent = parent;
      if (myParent == null)
        myParent = mRoot;

      // Make sure the parent is in cache
      // Force to update parent to keep child link consistency.
      updateCache(myParent);

      // The last child to link to is taken from the cache or the file: the instance in memory may
      // have left the cache, and a parent read back from the file knows none.
      LeafNode last = myParent.getLastChild();
      if (last != null)
        last = searchCacheOrLoad(myParent, last.getMyPos(), last.getDataType());
      else
        for (last = searchCacheOrLoad(myParent, myParent.getFirstChildPos(), -1);
             last != null && last.getNextPos() >= 0; )
          last = searchCacheOrLoad(myParent, last.getNextPos(), -1);
      myParent.setLastChild(last);

      result = new LeafNode(myParent, data);

      // set result to LeafData
      data.setNode(result);

      // get last position of the file
      long pos;
      try
      {
        pos = mRAF.length();
      } catch (IOException e)
      {
        mError.add(e.getMessage());
        throw new XDOIOException(e);
      }

      //update the file after making the node
      result.writeNode(mRAF, pos, false, mByteArrayOS);
    }

    // update variables
    updateTypeData(result);
    updateCache(result);

    return result;
  }

  /**
   * Re-fetches the parent through the grandparent's cache at the stored parent position, so the
   * caller gets the cached instance rather than a possibly stale reference. A child of the root
   * gets the root itself, since the root is never cached.
   */
  public LeafNode getParent(LeafNode node)
  {
    long ppos = node.getParentPos();
    LeafNode parent = node.getParent();
    if (parent != null)
    {
      LeafNode parent2 = parent.getParent();
      if (parent2 != null)
        parent = searchCacheOrLoad(parent2,
                                   ppos,
                                   parent.getDataType());
    }

    return parent;
  }

  public LeafNode getNext(LeafNode node)
  {
    LeafNode parent = node.getParent();
    long pos = node.getNextPos();

    return searchCacheOrLoad(parent, pos, -1); // No type specified
  }

  public LeafNode getNextByType(LeafNode node)
  {
    LeafNode parent = node.getParent();
    int typeNo = node.getDataType();
    long pos = node.getNextPos();

    LeafNode result = searchCacheOrLoad(parent, pos, typeNo); // Use node's type
    // Skips siblings of other types until a match or the end of the list, where a negative
    // position yields null.
    while (result != null && result.getDataType() != typeNo)
    {
      pos = result.getNextPos();
      result = searchCacheOrLoad(parent, pos, typeNo);
    }

    return result;
  }

  public LeafNode getPrev(LeafNode node)
  {
    LeafNode parent = node.getParent();
    long pos = node.getPrevPos();

    return searchCacheOrLoad(parent, pos, -1); // No type specified
  }

  public LeafNode getPrevByType(LeafNode node)
  {
    LeafNode parent = node.getParent();
    int typeNo = node.getDataType();
    long pos = node.getPrevPos();

    LeafNode result = searchCacheOrLoad(parent, pos, typeNo); // Use node's type
    while (result != null && result.getDataType() != typeNo)
    {
      pos = result.getPrevPos();
      result = searchCacheOrLoad(parent, pos, typeNo);
    }

    return result;
  }

  public LeafNode getFirstChild(LeafNode parent)
  {
    long pos = parent.getFirstChildPos();
    LeafNode fChild = searchCacheOrLoad(parent,
                                        pos,
                                        -1); // No type specified


    parent.setCurrentChild(fChild);

    return fChild;
  }

  public LeafNode getFirstChildByType(LeafNode parent, int typeNo)
  {
    long pos = parent.getFirstChildPos();
    LeafNode result = searchCacheOrLoad(parent,
                                        pos,
                                        typeNo); // Use user defined type

    while (result != null && result.getDataType() != typeNo)
    {
      pos = result.getNextPos();
      result = searchCacheOrLoad(parent, pos, typeNo);
    }

    parent.setCurrentChild(result);

    return result;
  }

  /**
   * Walks the cursor set by getFirstChild; once the end is reached the cursor becomes null, and
   * later calls return null until getFirstChild is called again.
   */
  public LeafNode getNextChild(LeafNode parent)
  {
    LeafNode curChild = parent.getCurrentChild();
    if (curChild == null)
      return null;

    long pos = curChild.getNextPos();
    LeafNode nChild = searchCacheOrLoad(parent, pos, -1);


    parent.setCurrentChild(nChild);

    return nChild;
  }

  public LeafNode getNextChildByType(LeafNode parent, int typeNo)
  {
    LeafNode curChild = parent.getCurrentChild();
    if (curChild == null)
      return null;

    long pos = curChild.getNextPos();
    LeafNode result = searchCacheOrLoad(parent,
                                        pos,
                                        typeNo); // Use user defined type

    while (result != null && result.getDataType() != typeNo)
    {
      pos = result.getNextPos();
      result = searchCacheOrLoad(parent, pos, typeNo);
    }

    parent.setCurrentChild(result);

    return result;
  }

  public LeafNode getPrevChild(LeafNode parent)
  {
    LeafNode curChild = parent.getCurrentChild();
    if (curChild == null)
      return null;

    long pos = curChild.getPrevPos();
    LeafNode pChild = searchCacheOrLoad(parent, pos, -1);

    parent.setCurrentChild(pChild);

    return pChild;

  }

  public LeafNode getPrevChildByType(LeafNode parent, int typeNo)
  {
    LeafNode curChild = parent.getCurrentChild();
    if (curChild == null)
      return null;

    long pos = curChild.getPrevPos();
    LeafNode result = searchCacheOrLoad(parent,
                                        pos,
                                        typeNo); // Use user defined type

    while (result != null && result.getDataType() != typeNo)
    {
      pos = result.getPrevPos();
      result = searchCacheOrLoad(parent, pos, typeNo);
    }

    parent.setCurrentChild(result);

    return result;
  }

  public void close()
  {
    try
    {
      clear();
      if (mRAF != null)
        mRAF.close();
    } catch (Exception e)
    {
      Logger.log(this, e);
    } finally
    {
      mRAF = null;
    }
  }

  /** Builds the cache key according to the cache criteria
   */
  private Integer makeCacheKey(LeafNode parent, int typeNo)
  {
    Integer cacheKey = null;
    switch (mCacheBy)
    {
    case CACHE_BY_LEVEL:
      cacheKey = new Integer(parent.getLevel());
      break;
    case CACHE_BY_PARENT_TYPE:
      cacheKey = new Integer(parent.getDataType());
      break;
    case CACHE_BY_TYPE:
      if (typeNo < 0)
      {
        // Fall back to the parent's type
        typeNo = parent.getDataType();
        Logger.log(this, "CACHE_BY_TYPE is used without specifying type", 5);
      }
      cacheKey = new Integer(typeNo);
      break;
    case CACHE_GLOBAL:
    default:
      cacheKey = new Integer(mRoot.getDataType());
      break;
    }

    return cacheKey;
  }

  /**
   * Add node in cache
   */
  private void updateCache(LeafNode node)
  {
    LeafNode parent = node.getParent();
    // The root has no parent and is never put in a cache; flush releases it separately.
    if (parent == null)
      return;

    Integer cacheKey = makeCacheKey(parent, node.getDataType());

    Long posKey = new Long(node.getMyPos());

    LimitedCache lcache = mCache.get(cacheKey);

    if (lcache == null)
    {
      lcache = new LimitedCache(mCacheSize);
      lcache.setReleaseHandler(this);
      mCache.put(cacheKey, lcache);

      lcache.add(posKey, node);
    } else
    {
      // On a clash the instance already cached is kept and the new one is only reported, so
      // callers may hold an object that will not be written back.
      LeafNode testNode = (LeafNode)lcache.get(posKey);
      if (testNode == null)
      {
        lcache.add(posKey, node);
      } else if (testNode != node)
      {
        System.err.println("Cached object is different");
        System.err.println("Cached:" + testNode.toString());
        System.err.println("NewNod:" + node.toString());
      }
    }
  }

  /** 
   * Searches cache memory first.
   * Calls LeafNode.readNode
   */
  private LeafNode searchCacheOrLoad(LeafNode parent, long pos, int typeNo)
  {
    LeafNode result = null;
    if (pos < 0 || parent == null)
      return result;

    Integer cacheKey = makeCacheKey(parent, typeNo);

    if (cacheKey == null)
    {
      return result;
    } else
    {

      // Read from cache
      // In order to detect new-object status, the result has to be found before reading.
      LeafNode newLeafNode = null;
      Long posKey = new Long(pos);
      LimitedCache lcache = mCache.get(cacheKey);

      if (lcache != null)
      {
        result = (LeafNode)(lcache.get(posKey));
      }

      // Only a cache miss reads from the file, so every later lookup of the same position gets the
      // same LeafNode instance while it stays cached.
      if (result == null)
      {
        newLeafNode = new LeafNode(parent, null);

        try
        {
          newLeafNode.readNode(mRAF, pos, mLDataFactory);
        } catch (XDOIOException e)
        {
          newLeafNode = null;
          Logger.log(this, e);
          mError.add("Failed in reading pos=" + pos + ".  Exception=" + e.getMessage());
        }
      }

      // A node is cached under the key of its own type, so a lookup under another type's key
      // gets the instance already cached there instead of a second copy.
      if (newLeafNode != null)
      {
        cacheKey = makeCacheKey(parent, newLeafNode.getDataType());
        lcache = mCache.get(cacheKey);
        if (lcache != null)
          result = (LeafNode)(lcache.get(posKey));
      }

      if (result == null && newLeafNode != null)
      {
        if (lcache == null)
        {
          lcache = new LimitedCache(mCacheSize);
          lcache.setReleaseHandler(this);
          mCache.put(cacheKey, lcache);
        }

        // Loaded node is cached and becomes the result
        lcache.add(posKey, newLeafNode);
        result = newLeafNode;
      }
    }

    return result;
  }

  /** Writes the node back to the file when it is released from the cache
   */
  public void releaseCacheItem(Object obj)
  {
    LeafNode node = (LeafNode)obj;
    try
    {
      node.writeNode(mRAF, -1, true, mByteArrayOS);
    } catch (XDOIOException e)
    {
      Logger.log(this, e);
      mError.add("Failed to release cache item '" + obj.toString() +
          ".  Exception=" + e.getMessage());
    }
  }

  /**
   * Keeps the first and the most recently created node of each data type.
   */
  private void updateTypeData(LeafNode node)
  {
    Integer key = new Integer(node.getDataType());
    TypeData tData = mTypeData.get(key);
    if (tData == null)
    {
      tData = new TypeData();
      tData.mFirstNode = node;
      tData.mCurNode = node;
      mTypeData.put(key, tData);
    } else
    {
      tData.mCurNode = node;
    }
  }
  private LeafNode getCurrentFromTypeData(int typeNo)
  {
    Integer key = new Integer(typeNo);
    TypeData tData = mTypeData.get(key);
    if (tData != null)
    {
      return tData.mCurNode;
    }

    return null;

  }

  private LeafNode getFirstFromTypeData(int typeNo)
  {
    Integer key = new Integer(typeNo);
    TypeData tData = mTypeData.get(key);
    if (tData != null)
    {
      return tData.mFirstNode;
    }

    return null;
  }

  public void printNode(PrintStream out, LeafNode node)
  {
    int level = node.getLevel();
    for (int i = 0; i < level; i++)
    {
      out.append(' ');
    }
    out.println(node.toString());
    // Each recursive call moves only that child's own cursor, so the loop on this node's cursor
    // stays intact.
    LeafNode child = getFirstChild(node);
    while (child != null)
    {
      printNode(out, child);
      child = getNextChild(node);
    }
  }

  public void printData(PrintStream out, LeafNode node)
  {
    int level = node.getLevel();
    for (int i = 0; i < level; i++)
    {
      out.append(' ');
    }


    LeafData data = node.getData();
    if (data == null)
    {
      out.println("Root");
    } else
    {
      out.println(data.toString());
    }
    LeafNode child = getFirstChild(node);
    while (child != null)
    {
      printData(out, child);
      child = getNextChild(node);
    }
  }

  /**
   * s is passed by value, so each node gets the sum of its ancestors' values plus its own. With
   * Animal=10 and dog=4, dog becomes 14 and Animal stays 10. This works only with LeafData1 data;
   * the root's data is null and is skipped.
   */
  public void testSumDown(LeafNode node, int s)
  {
    LeafData1 data = (LeafData1)node.getData();
    if (data != null)
    {
      s += data.getValInt();
      data.setValInt(s);
    }

    LeafNode child = getFirstChild(node);
    while (child != null)
    {
      testSumDown(child,
                  s);
      child = getNextChild(node);
    }
  }

  private void test1() throws Exception
  {
    LeafData1 animal = new LeafData1("Animal", 10);
    // A null parent places the node under the root.
    LeafNode animalNode = createNode(null, animal);

    LeafData1 ani = new LeafData1("dog", 4);
    createNode(animalNode, ani);

    ani = new LeafData1("cat", 3);
    createNode(animalNode, ani);

    ani = new LeafData1("mice", 5);
    createNode(animalNode, ani);


    flush();
    printNode(System.out, mRoot);

    testSumDown(mRoot, 0);

    flush();
    printNode(System.out, mRoot);

  }

  public static void main(String[] args)
  {
    NavigableTree ntree = new NavigableTree(new LeafDataFactory1(),
                                            CACHE_GLOBAL,
                                            -1); // Default cache size
    File file = null;
    try
    {
      file = File.createTempFile("navigationtree", ".dat");
      ntree.open(file);

      ntree.test1();

      //close
      ntree.close();

      file.delete();

    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
