package oracle.xdo.common.io.tree;

/**
 * Factory class to create the leaf data
 */
public interface LeafDataFactory {
    /**
     * Returns an empty instance whose fields are then filled by readData.
     */
    LeafData createLeafData(short dataType);
}
