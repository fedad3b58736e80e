/*
 * Builds a new OLE2 file in one forward pass. open truncates the file and writes a placeholder
 * header, and BATWriter at once writes the first BAT block. Each addElement either copies a stream
 * of 4096 bytes or more straight into 512-byte blocks or passes a smaller one to RootElement,
 * which buffers it in 64-byte blocks. close then writes the SBAT, the root stream and the
 * directory, patching header fields by seeking back. Each block written must be followed by one
 * BATWriter.addBlock call.
 */
package oracle.xdo.excel.ole;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;

import oracle.xdo.common.io.LE;

/**
 * This class writes the OLE2 structured storage into the file.
 * If you want to prepare the new OLE2 file, just create this object and write
 * contents.
 */
public class OleWriter
{
  public static final String  RCS_ID =
        "$Header$";

  public static final int ELEMENT_SIZE = 128;
  public static final int MIN_FILE_SIZE = 4096;

  private BATWriter mBATWriter;
  private ElementTable mElementTable;
  private RandomAccessFile mRaf;
  private RootElement mRoot;

  public OleWriter()
  {
  }

  public void open(String path)
    throws IOException
  {
    mRaf = new RandomAccessFile(path, "rw");
    // Truncating matters: block indexes are derived from the file pointer, which assumes writing
    // starts at offset 0.
    mRaf.setLength(0L);
    init();
  }

  private void init()
    throws IOException
  {
    writeDummyHeader();
    mBATWriter = new BATWriter(mRaf);
    mElementTable = new ElementTable();
    mRoot = new RootElement();
  }

  public void close()
    throws IOException
  {
    // Order matters: writeRoot patches the root entry, which writeElements then serializes.
    try {
      writeSBATs();
      writeRoot();
      writeElements();
    } finally {
      mRaf.close();
    }
  }

  private void writeDummyHeader()
    throws IOException
  {
    byte [] header = new byte[Block.BLOCK_SIZE];
    // Bytes from offset 76 (OFFSET.BAT_ARRAY) onward are filled with 0xFF, so the 109 BAT pointer
    // slots read as -1 until BATArrayWriter fills them.
    LE.memset(0, header, 0, 75);
    LE.memset(255, header, 76, Block.BLOCK_SIZE-1);

    header[0] = (byte)0xD0;
    header[1] = (byte)0xCF;
    header[2] = (byte)0x11;
    header[3] = (byte)0xE0;
    header[4] = (byte)0xA1;
    header[5] = (byte)0xB1;
    header[6] = (byte)0x1A;
    header[7] = (byte)0xE1;

    header[24] = (byte)0x3E; // Minor Version
    header[26] = (byte)0x03;

    header[28] = (byte)0xFE; // Byte Order Indication
    header[29] = (byte)0xFF;

    // 2^9 = 512 matches Block.BLOCK_SIZE, and 2^6 = 64 matches Block.SBLOCK_SIZE.
    LE.writeInt16(9, header, 30); // Sector Shift
    LE.writeInt32(6, header, 32); // Mini Sector Shift

    // Makes the little-endian value at offset 56 equal 0x1000, that is 4096, the same cutoff as
    // Block.MAX_SFILE_SIZE.
    header[57] = (byte)0x10;

    // -2 (BAT.END_BLOCK) marks that there is no SBAT; writeSBATs overwrites it when small streams
    // exist.
    LE.writeInt32(-2, header, 60); // SBAT Start

    LE.writeInt32(-2, header, 68); // XBAT Start

    mRaf.write(header);
  }

  private void writeElements()
    throws IOException
  {
    mElementTable.writeTo(mRaf, mBATWriter);
  }

  private void writeSBATs()
    throws IOException
  {
    if(mRoot.hasElements()) {
      InputStream in = mRoot.getSBATInputStream();
      int start = Block.offsetToIndex(mRaf.getFilePointer());
      // writeContents returns bytes, so Block.blocks converts them to blocks. Example: 10 SBAT
      // entries are 40 bytes, which is one block, and its unused entries are filled with 0xFF so
      // they read as -1.
      int count = Block.blocks(writeContents(in, 0xFF));
      in.close();
      long posBak = mRaf.getFilePointer();
      mRaf.seek(OFFSET.SBAT_START);
      LE.writeInt32(start, mRaf);
      mRaf.seek(OFFSET.SBAT_COUNT);
      LE.writeInt32(count, mRaf);
      mRaf.seek(posBak);
    }
  }

  private void writeRoot()
    throws IOException
  {
    int start = BAT.END_BLOCK, size = 0;

    if(mRoot.hasElements()) {
      InputStream in = mRoot.getRootInputStream();
      start = Block.offsetToIndex(mRaf.getFilePointer());
      size = writeContents(in, 0);
      in.close();
    }

    mElementTable.updateRootInfo(start, size);
  }

  public void addElement(Element e, OleReader in)
    throws IOException
  {
    // Modify the Elements to meet the target
    Element e2 = new Element(e.getData(), 0);
    // e2 is a copy, so the source entry is left unchanged; root and empty entries are added with
    // their bytes as they are.
    int size = e.getSize();

    // If the element is root or empty, then ignore.
    if(e.isRoot() || size == 0) {
      // Do nothing.
    } else if(size < Block.MAX_SFILE_SIZE) {
      mRoot.addElement(e2, in);
    } else {
      // If it is bigger than 4K, just write them into the destination
      int startIndex = Block.offsetToIndex(mRaf.getFilePointer());
      // startIndex is taken before this call because the first copied block lands at the current
      // file pointer.
      writeContents(e.getStartIndex(), in);
      // Modify the element's start index
      e2.setStartIndex(startIndex);

    }

    mElementTable.addElement(e2);
  }

  public void addElement(Element e, File file)
    throws IOException
  {
    // A stream under 4K is looked for in the small blocks of the root stream, so it goes there.
    if(file.length() > 0 && file.length() < Block.MAX_SFILE_SIZE) {
      addElement(e, Files.readAllBytes(file.toPath()));
      return;
    }
    int startIndex = Block.offsetToIndex(mRaf.getFilePointer());

    Element e2 = new Element(e.getData(), 0);
    int size = writeContents(file, 0);
    e2.setStartIndex(startIndex);
    e2.setSize(size);

    mElementTable.addElement(e2);
  }

  public void addElement(Element e, byte [] data)
    throws IOException
  {
    if(data.length > 0 && data.length < Block.MAX_SFILE_SIZE) {
      Element small = new Element(e.getData(), 0);
      small.setSize(data.length);
      mRoot.addElement(small, data);
      mElementTable.addElement(small);
      return;
    }
    int startIndex = Block.offsetToIndex(mRaf.getFilePointer());

    Element e2 = new Element(e.getData(), 0);
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    int size = writeContents(in, 0);
    in.close();
    e2.setStartIndex(startIndex);
    e2.setSize(size);

    mElementTable.addElement(e2);
  }

  /**
   * Copies a big-block chain one block at a time. The visited set stops a looping chain, and each
   * block is marked NORMAL when another follows or END when it is the last.
   */
  private int writeContents(int startBlockNo, OleReader in)
    throws IOException
  {
    int blockNo = startBlockNo;
    int count = 0;
    HashSet visited = new HashSet();
    while(blockNo >= 0) {
      if(!visited.add(Integer.valueOf(blockNo))) {
        throw new IOException("Block chain loops at block " + blockNo);
      }
      byte [] block = in.readBlock(0, blockNo);
      mRaf.write(block);
      count++;

      blockNo = in.getNextBlockIndex(0, blockNo);
      // Update the Block table.
      if(blockNo >= 0) {
        mBATWriter.addBlock(BAT.NORMAL_BLOCK);
      } else {
        mBATWriter.addBlock(BAT.END_BLOCK);
      }
    }

    return count;
  }

  private int writeContents(File file, int pad)
    throws IOException
  {
    FileInputStream in = new FileInputStream(file);
    try {
      return writeContents(in, pad);
    } finally {
      in.close();
    }
  }

  private int writeContents(InputStream in, int pad)
    throws IOException
  {
    byte [] block = new byte[Block.BLOCK_SIZE];
    int readSize = 0;

    int streamSize = 0;
    readSize = in.read(block, 0, Block.BLOCK_SIZE);
    // Example: 1300 bytes give reads of 512, 512 and 276; the third block is filled up with the
    // pad byte and 1300 is returned. The next read happens before addBlock so that the last block
    // can be marked END.
    while(readSize != -1) {
      if(readSize < Block.BLOCK_SIZE) {
        LE.memset(pad, block, readSize, Block.BLOCK_SIZE-1);
      }
      mRaf.write(block);
      streamSize += readSize;
      readSize = in.read(block, 0, Block.BLOCK_SIZE);
      // Update the Block table.
      if(readSize == -1) {
        mBATWriter.addBlock(BAT.END_BLOCK);
      } else {
        mBATWriter.addBlock(BAT.NORMAL_BLOCK);
      }
    }

    return streamSize;
  }
}
