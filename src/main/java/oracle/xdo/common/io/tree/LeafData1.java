/*
 * Sample payload holding a string and an int. writeData writes the string as modified UTF followed
 * by a four-byte int, and readData reads them back in that order. LeafNode checks the byte count
 * on both read and write, so the two methods must stay mirror images. A null string passed to the
 * constructor is replaced by random lowercase letters and spaces. setValInt marks the owning node
 * dirty, so setNode must be called before it.
 */
package oracle.xdo.common.io.tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Test leaf data class
 */
public class LeafData1 implements LeafData {
    private String mValStr;
    private int mValInt;
    private LeafNode mNode;

    public LeafData1() {
    }

    public LeafData1(String s, int n) {
        if(s==null)
            mValStr = genString(5, 20);
        else
            mValStr = s;
        mValInt = n;
    }

    public int getDataType() {
        // The same type code is returned for every instance, and LeafNode stores it as a short.
        return 123;
    }

    public int getValInt() {
        return mValInt;
    }

    /**
     * Read data from the input
     * @param in DataInput
     * @throws IOException IOException
     */
    public void readData(DataInput in)
        throws IOException {
        mValStr = in.readUTF();
        mValInt = in.readInt();
    }

    /**
     * set the parent node
     * @param node LeafNode
     */
    public void setNode(LeafNode node) {
        mNode = node;
    }

    public void setValInt(int n) {
        mValInt = n;
        // mNode must already be set by setNode, otherwise this throws NullPointerException.
        mNode.setDirty();
    }

    /**
     * Write data to the output
     * @param out DataOutput
     * @throws IOException IOException
     */
    public void writeData(DataOutput out)
        throws IOException {
        out.writeUTF(mValStr);
        out.writeInt(mValInt);
    }

    private static int genRandInt(int n) {
        // Math.random() is below 1, so rounding gives 0 through n inclusive, with the two end
        // values half as likely as the others.
        int v = (int)Math.round(Math.random()*n);
        if(v>n)
            v = n;
        return v;
    }

    private static String genString(int minSize, int maxSize) {
        // The length falls between minSize and maxSize; for example, a random 3 with minSize 5
        // gives a length of 5.
        int size = Math.max(genRandInt(maxSize), minSize);
        StringBuffer sb = new StringBuffer(size+4);
        for(int i=0; i<size; i++) {
            int newCh = 0;
            // r is 3 with a chance of one in five, which produces a space; otherwise 97 plus 0 to
            // 25 gives a letter from 'a' to 'z'.
            int r = genRandInt(5);
            if(r==3)
                newCh = 32; //space
            else
                newCh = 97 + genRandInt(25);
            sb.append((char)newCh);
        }
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LeafData1: s='");
        sb.append(mValStr);
        sb.append("' i=");
        sb.append(mValInt);
        return sb.toString();
    }
}
