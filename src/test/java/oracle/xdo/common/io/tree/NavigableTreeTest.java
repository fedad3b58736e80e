/*
 * Exercises NavigableTree, a tree of LeafNode records kept in a file behind a bounded node cache.
 * createNode adds a node under a parent, or under the root when the parent is null. Nodes are
 * walked with getFirstChild and getNextChild, getNext, getPrev and getParent, or by data type when
 * the cache is kept by type. The tests check child order and counts in trees larger than the
 * cache, reading the root record straight from the file, and walking by type.
 */
package oracle.xdo.common.io.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigableTreeTest
{
  @TempDir
  Path mDir;

  /**
   * Walks parent's children in order and checks that the s field in each record's toString is
   * prefix followed by its index; returns how many children there were.
   */
  private static int countChildren(NavigableTree tree, LeafNode parent, String prefix)
  {
    int n = 0;
    for (LeafNode c = tree.getFirstChild(parent); c != null; c = tree.getNextChild(parent), n++)
      assertEquals(prefix + n, ((LeafData1) c.getData()).toString().replaceAll(".*s='([^']*)'.*", "$1"));
    return n;
  }

  @Test
  void buildsAndWalksATreeLargerThanItsCache() throws Exception
  {
    // A cache of 50 nodes is far smaller than the 602 nodes built here.
    NavigableTree tree = new NavigableTree(new LeafDataFactory1(), NavigableTree.CACHE_GLOBAL, 50);
    tree.open(new File(mDir.toFile(), "tree.dat"));
    LeafNode a = tree.createNode(null, new LeafData1("A", 1));
    LeafNode b = tree.createNode(null, new LeafData1("B", 2));
    for (int i = 0; i < 300; i++)
      tree.createNode(a, new LeafData1("a" + i, i));
    for (int i = 0; i < 300; i++)
      tree.createNode(b, new LeafData1("b" + i, i));

    // The root's first child is A, created first; B follows it and is the last.
    LeafNode first = tree.getFirstChild(tree.getRoot());
    assertEquals(300, countChildren(tree, first, "a"));
    LeafNode second = tree.getNext(first);
    assertEquals(300, countChildren(tree, second, "b"));
    assertNull(tree.getNext(second));

    // A parent reached again by navigation after its children left the cache takes more children
    // at the end of its list.
    for (int i = 300; i < 310; i++)
      tree.createNode(first, new LeafData1("a" + i, i));
    assertEquals(310, countChildren(tree, tree.getFirstChild(tree.getRoot()), "a"));

    // Walks to the last child, a309, so the one before it is a308.
    LeafNode last = tree.getFirstChild(first);
    for (LeafNode n = last; n != null; n = tree.getNextChild(first))
      last = n;
    assertEquals("a308", ((LeafData1) tree.getPrev(last).getData()).toString().replaceAll(".*s='([^']*)'.*", "$1"));
    // The parent is compared by file position rather than as an object.
    assertEquals(first.getMyPos(), tree.getParent(last).getMyPos());
    assertNull(tree.getErrors());
    tree.close();
  }

  @Test
  void rootRecordCanBeReadBack() throws Exception
  {
    File f = new File(mDir.toFile(), "tree.dat");
    NavigableTree tree = new NavigableTree(new LeafDataFactory1(), NavigableTree.CACHE_GLOBAL, 50);
    tree.open(f);
    tree.createNode(null, new LeafData1("A", 1));
    tree.close();
    LeafNode root = new LeafNode(null, null);
    try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
    {
      // The root record lies at offset 0 and carries data type -2 and no data.
      root.readNode(raf, 0, new LeafDataFactory1());
    }
    assertEquals(-2, root.getDataType());
    assertNull(root.getData());
  }

  @Test
  void walksChildrenOfOneTypeWhenCachedByType() throws Exception
  {
    NavigableTree tree = new NavigableTree(new LeafDataFactory1(), NavigableTree.CACHE_BY_TYPE, 50);
    tree.open(new File(mDir.toFile(), "tree.dat"));
    for (int r = 0; r < 4; r++)
    {
      LeafNode region = tree.createNode(null, new LeafData1("r" + r, r));
      for (int i = 0; i < 30; i++)
        tree.createNode(region, i % 3 > 0 ? new LeafData1("city" + i, i)
                                          : new LeafData1("note" + i, i) { public int getDataType() { return 7; } });
    }
    int notes = 0, back = 0;
    LeafNode root = tree.getRoot();
    // The regions are plain LeafData1 records, and this loop finds them under type 123.
    for (LeafNode r = tree.getFirstChildByType(root, 123); r != null; r = tree.getNextChildByType(root, 123))
    {
      LeafNode last = null;
      for (LeafNode n = tree.getFirstChildByType(r, 7); n != null; n = tree.getNextChildByType(r, 7), notes++)
        last = n;
      // getPrevByType walks back from the last note through the earlier notes, so it also counts
      // ten per region.
      for (LeafNode n = last; n != null; n = tree.getPrevByType(n))
        back++;
    }
    assertEquals(40, notes);
    assertEquals(40, back);
    tree.close();
  }
}
