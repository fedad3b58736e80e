/*
 * Returns a new empty LeafData1 for any requested type code.
 */
package oracle.xdo.common.io.tree;

/**
 * Factory class 
 */
public class LeafDataFactory1 implements LeafDataFactory {
    public LeafData createLeafData(short dataType) {
        return new LeafData1();
    }
}
