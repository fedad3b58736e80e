/*
 * Contract for the payload of a tree node, which reports a type code, is told its owning node, and
 * reads and writes its own bytes.
 */
package oracle.xdo.common.io.tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Leaf data interface
 */
public interface LeafData {
    int getDataType();
    void setNode(LeafNode node);
    void readData(DataInput in)
        throws IOException;
    void writeData(DataOutput out)
        throws IOException;
}
