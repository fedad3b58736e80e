/*
 * Node of a tree stored in a RandomAccessFile. Each record holds four longs (next, previous,
 * parent and first-child positions), two shorts (data type and data size) and then the payload
 * bytes; the root uses type -2 and has no payload. writeNode gives a node its file position on its
 * first write and links it to its in-memory parent through addChild, which marks the parent and
 * the previous sibling dirty. Those nodes must then be rewritten with forced set for the links to
 * reach the file. readNode restores the stored fields from a position and builds the payload
 * through a LeafDataFactory.
 */
package oracle.xdo.common.io.tree;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.XDOIOException;

/**
 * LeafNode object, root node included
 */
public class LeafNode {
    /**
     * Bit in mStatus that setDirty sets and a successful writeNode clears.
     */
    private static final int STATUS_UPDATED = 0x01;    // 0000 0001
    /**
     * Type code written for the root record, which tells readNode and writeNode to skip payload
     * bytes.
     */
    private static final int ROOT_DATA_TYPE = -2; //root data type
    /**
     * -1 means no position has been assigned yet; a value of 0 or more means the record has been
     * written at that offset.
     */
    private long mMyPos = -1;
    private long mNextPos = -1;
    private long mPrevPos = -1;
    private long mParentPos = -1;
    private long mFirstChildPos = -1;
    private short mDataType = -1;
    /**
     * Payload length in bytes, stored as a short, so a payload must fit within 32767 bytes or the
     * size check fails.
     */
    private short mDataSize = -1;
    private LeafData mData;
    private int mStatus;

    /* runtime only fields */
    private LeafNode mLastChild = null;
    /**
     * mParent, mCurNavChild and mLevel exist only in memory and are never written to the file.
     */
    private LeafNode mParent;
    private LeafNode mCurNavChild;
    /**
     * The root has level 0 and each child has its parent's level plus one, so a grandchild of the
     * root has level 2.
     */
    private int mLevel = -1;

    /**
     * Construct a LeafNode object
     * @param parent LeafNode
     * @param data Leaf Data
     */
    public LeafNode(LeafNode parent, LeafData data) {
        mData = data;
        mParent = parent;
        if(parent!=null)
            mLevel = parent.mLevel +1;
        else
            mLevel = 0;
    }

    /**
     * Clear state of the node
     */
    public void clear() {
        // Stored fields and the status are reset, but mParent and mLevel are kept.
        mMyPos = -1;
        mNextPos = -1;
        mPrevPos = -1;
        mParentPos = -1;
        mFirstChildPos = -1;
        mDataType = -1;
        mDataSize = -1;
        mData = null;
        mStatus = 0;
        mLastChild = null;
        mCurNavChild = null;
    }

    public void setStatus(short newSattus) {
    }
    
    public int getStatus() {
        return mStatus;
    }

    /**
     * Add a child
     * @param child
     */
    private void addChild(LeafNode child) {
        // The parent must already have a position, otherwise -1 is stored as this child's parent
        // position.
        child.mParentPos = mMyPos;
        child.setDirty();
        // Only the first child is recorded on the parent; for children at 100 and 200, the parent
        // stores first-child 100, and the two children store next 200 and previous 100.
        if(mFirstChildPos<0) {
            mFirstChildPos = child.mMyPos;
            setDirty();
        }
        // Sibling links use the in-memory last child, which NavigableTree.createNode refreshes.
        if(mLastChild!=null) {
            child.mPrevPos = mLastChild.mMyPos;
            mLastChild.mNextPos = child.mMyPos;
            mLastChild.setDirty();
        }
        mLastChild = child;
    }

    protected LeafNode getLastChild() {
        return mLastChild;
    }

    protected void setLastChild(LeafNode child) {
        mLastChild = child;
    }

    /**
     * Check whether the leaf node has a record position
     */
    protected boolean isWritten() {
        return mMyPos >= 0;
    }

    /**
     * Set the leaf node as dirty
     */
    public void setDirty() {
        // OR sets the update bit and leaves any other bits as they are.
        mStatus |= STATUS_UPDATED;
    }

    /**
     * Check whether the leaf node is dirty
     */
    protected boolean isDirty() {
        return (mStatus & STATUS_UPDATED) != 0;
    }    

    /**
     * @param raf RandomAccessFile
     * @param pos long the position for record
     * @param ldFac LeafDataFactory
     * @throws XDOIOException XDOIOException
     */
    public void readNode(RandomAccessFile raf, long pos,
                         LeafDataFactory ldFac)
        throws XDOIOException {
        // A negative pos rereads the record at the position already known, and it is an error only
        // when no position exists at all.
        if(pos>=0)
            mMyPos = pos;
        if(mMyPos<0)
            throw new XDOIOException("Invalid record position.");
        try {
            raf.seek(mMyPos);
            mNextPos = raf.readLong();
            mPrevPos = raf.readLong();
            mParentPos = raf.readLong();
            mFirstChildPos = raf.readLong();
            mDataType = raf.readShort();
            mDataSize = raf.readShort();
            // A root record has no payload, so mData is left unchanged.
            if(mDataType==ROOT_DATA_TYPE)
                return;
            // An existing payload object is reused; a new one is made from the stored type and
            // bound to this node so that it can mark the node dirty.
            if(mData==null) {
                mData = ldFac.createLeafData(mDataType);
                mData.setNode(this);
            }
            // The bytes consumed by readData must equal the stored size, otherwise the payload
            // format does not match what was written.
            long bPos = raf.getFilePointer();
            mData.readData(raf);
            long aPos = raf.getFilePointer();
            if(aPos-bPos != mDataSize)
                throw new XDOIOException("Read leaf data size is not matching: "
                            + (aPos-bPos) + " (expected " + mDataSize + ").");
        } catch(IOException e) {
            throw new XDOIOException("Failed to read LeafNode", e);
        }
        
    }

    /**
     * get the data type
     * @return short data type
     */
    protected short getDataType() {
        return mDataType;
    }

    public int getLevel() {
        return mLevel;
    }

    public LeafNode getParent() {
        return mParent;
    }

    public long getParentPos() {
        return mParentPos;
    }

    private byte[] writeToByteBuffer(LeafData data,
                                     ByteArrayOutputStream byteArray)
        throws XDOIOException {
        byte[] result = null;
        // reset the buffer for new usage
        byteArray.reset();
        // use byteArray as the output stream.
        DataOutputStream os = new DataOutputStream(byteArray);
        try {
            data.writeData(os);
            result = byteArray.toByteArray();
        } catch(IOException e) {
            throw new XDOIOException("Failed to write LeafNode", e);
        }

        return result;

    }

    /**
     * @param raf RandomAccessFile
     * @param pos long the position for record
     * @throws XDOIOException XDOIOException
     */
    protected void writeNode(RandomAccessFile raf, long pos, boolean forced,
                                ByteArrayOutputStream byteArrayOS)
        throws XDOIOException {
        // This is captured before a position is assigned, so the first write always writes the
        // record even when the node is not dirty.
        boolean unwritten = mMyPos<0;
        byte[] dataInBytes = null;
        // Only the root, which has no parent, may have null data.
        if(mData == null && mParent!=null)
            throw new XDOIOException("Leaf data is null");
        // A position is assigned only once; for a node that is already written, pos is ignored and
        // the record is rewritten at its original offset.
        if(pos>=0 && unwritten) {
            mMyPos = pos;
            if(mParent!=null) {
                // Write the data into a buffer first so that the data
                // size is known before actual writing.
                dataInBytes = writeToByteBuffer(mData, byteArrayOS);
                // The payload is buffered first so its exact length is known before the header is
                // written.
                mDataSize = (short)dataInBytes.length;
                mDataType = (short)mData.getDataType();
                // This runs after mMyPos is set, so the parent's first-child link and the previous
                // sibling's next link point to this record.
                mParent.addChild(this);
            } else {
                if(mData != null)
                    throw new XDOIOException("Incorrect usage in writeNode!");
                mDataSize = 0;
                mDataType = ROOT_DATA_TYPE;
            }
        }
        // This is reached when an unwritten node is given a negative pos.
        if(mMyPos<0)
            throw new XDOIOException("Invalid write record position.");
        // A node that is already written is rewritten only when forced is true and it is dirty; a
        // non-forced call on such a node does nothing.
        if(unwritten || (forced && isDirty())) {
            try {
                raf.seek(mMyPos);
                raf.writeLong(mNextPos);
                raf.writeLong(mPrevPos);
                raf.writeLong(mParentPos);
                raf.writeLong(mFirstChildPos);
                raf.writeShort(mDataType);
                raf.writeShort(mDataSize);
                if(mDataType!=ROOT_DATA_TYPE) {
                    // get the position before writing data
                    long bPos = raf.getFilePointer();
                    // Buffered bytes exist only on the first write; a rewrite serializes mData
                    // again and must produce the same length as that first write, or the size
                    // check throws.
                    if (dataInBytes != null)
                        raf.write(dataInBytes);
                    else {
                        mData.writeData(raf);
                    }
                    long aPos = raf.getFilePointer();
                    if(aPos-bPos != mDataSize)
                        throw new XDOIOException("Written leaf data size is not matching: "
                                    + (aPos-bPos) + " (expected " + mDataSize + ").");
                }
                // The node is marked clean only after the whole record has been written without
                // error.
                mStatus = 0;
            } catch(IOException e) {
                throw new XDOIOException("Failed to write LeafNode", e);
            }
        }
    }

    /**
     * @return LeafData
     */
    public LeafData getData() {
        return mData;
    }

    protected long getMyPos() {
        return mMyPos;
    }

    protected long getNextPos() {
        return mNextPos;
    }

    protected long getPrevPos() {
        return mPrevPos;
    }

    protected long getFirstChildPos() {
        return mFirstChildPos;
    }

    protected LeafNode getCurrentChild() {
        return mCurNavChild;
    }

    protected void setCurrentChild(LeafNode child) {
        mCurNavChild = child;
    }

    /**
     * Single-line dump of the stored fields and payload; a null payload is shown as "Root:null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LeafNode: p=");
        sb.append(mMyPos);
        sb.append(" nx=").append(mNextPos);
        sb.append(" pv=").append(mPrevPos);
        sb.append(" pa=").append(mParentPos);
        sb.append(" fc=").append(mFirstChildPos);
        sb.append(" dt=").append(mDataType);
        sb.append(" ds=").append(mDataSize).append(" ");
        if(mData!=null)
            sb.append(mData.toString());
        else
            sb.append("Root:null");
        return sb.toString();
    }
    
}
