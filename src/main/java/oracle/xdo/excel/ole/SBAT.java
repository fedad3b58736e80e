/*
 * Builds a small-block lookup for a block-structured file. The constructor walks two chains
 * through the BAT: the root element's chain, which records where small-block data lives, and the
 * SBAT chain, whose blocks are loaded entry by entry into one list. getNextSBlockIndex reads that
 * list, and indexToOffset maps a small-block index to a file position. Both walks stop on a
 * negative index or a repeated block.
 */
package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

public class SBAT {
	public static final String RCS_ID="$Header$";
	/**
	 * Big-block indices of the root element's chain, in chain order; position k holds small blocks
	 * 8k to 8k+7.
	 */
	private Vector mRootElementBlocks = null;
	private Vector mSBAT = null;

	public SBAT(RandomAccessFile raf, BAT bat, HeaderInfo info, Element rootElement) throws IOException{
		init(raf,bat,info,rootElement);
	}

	private void init(RandomAccessFile raf, BAT bat, HeaderInfo info, Element rootElement) throws IOException{
		// With no SBAT or an empty root element both lists stay null, so getNextSBlockIndex
		// answers -2 and indexToOffset answers -1.
		if(info.mSBATCount==0) return;
		if(rootElement.getSize() == 0){
			Logger.log("File might be corrupted. SBAT is wrong.", 5);
			return;
		}

		int blockNo = rootElement.getStartIndex();
		mRootElementBlocks = new Vector();
		mRootElementBlocks.addElement(new Integer(blockNo));
		HashSet visited = new HashSet();
		visited.add(new Integer(blockNo));
		while(blockNo>=0){
			blockNo = bat.getNextBlockIndex(blockNo);
			// HashSet.add returns false for an index already seen, so a repeated block ends the
			// walk before it is appended twice.
			if(blockNo>=0 && !visited.add(new Integer(blockNo))){
				Logger.log("File might be corrupted. Block chain is circular.", 5);
				break;
			}
			if(blockNo>=0) mRootElementBlocks.addElement(new Integer(blockNo));
		}
		
		mSBAT = new Vector();
		blockNo = info.mSBATStart;
		visited.clear();
		while(blockNo>=0){
			if(!visited.add(new Integer(blockNo))){
				Logger.log("File might be corrupted. SBAT chain is circular.", 5);
				break;
			}
			addSBAT(raf, blockNo);
			blockNo = bat.getNextBlockIndex(blockNo);
		}
	}

	private byte[] readBlock(RandomAccessFile raf, int index) throws IOException{
		byte[] block = new byte[512];
		long offset = Block.indexToOffset(index);
		raf.seek(offset);
		raf.readFully(block);
		return block;
	}

	private void addSBAT(RandomAccessFile raf, int sbatBlockIndex) throws IOException{
		byte[] block = readBlock(raf, sbatBlockIndex);
		addSBAT(block);
	}

	private void addSBAT(byte[] sbatBlock){
		// 512-byte block holds 128 four-byte entries
		for(int i=0; i<128; i++){
			int index = LE.readInt32(sbatBlock, i*4);
			mSBAT.addElement(new Integer(index));
		}
	}

    public int getNextSBlockIndex(int curIndex) {
		if(mSBAT==null) return -2;
		if(curIndex < 0 || curIndex >= mSBAT.size()) return -2;
		Integer index = (Integer)mSBAT.elementAt(curIndex);
		return index.intValue();
    }
	
	public long indexToOffset(int smallBlockIndex){
		if((mSBAT==null) || (mRootElementBlocks==null)) return -1;
		if(smallBlockIndex < 0) return -1;
		if(smallBlockIndex/8 >= mRootElementBlocks.size()) return -1;

		// 8 small blocks of 64 bytes per 512-byte big block
		int bigBlockIndex = ((Integer)mRootElementBlocks.elementAt(smallBlockIndex/8)).intValue(); // NOTE: First block number is index of 0.
		// Example: small block 19 lies in the third root-chain block (19/8 = 2), at 3*64 = 192
		// bytes past its start.
		long offset = Block.indexToOffset(bigBlockIndex) + ((smallBlockIndex%8)*64);
		return offset;
	}
}
