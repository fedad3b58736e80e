package oracle.xdo.template.pdf.util;

import java.util.Vector;

/**
 * An ordered table of field names and values. Keys may repeat (one entry per occurrence of a
 * repeatable field), and a key and its value share one index.
 */
public class XDOTable {

  private Vector mKeys = new Vector();
  private Vector mValues = new Vector();

  public XDOTable() {
  }

  /**
   * Appends a key and its value at the end of the table.
   */
  public void addFieldInfo(String key, Object value) {
    mKeys.addElement(key);
    mValues.addElement(value);
  }

  /**
   * Replaces the key and the value at the index.
   */
  public void set(int index, String key, Object value) {
    mKeys.setElementAt(key, index);
    mValues.setElementAt(value, index);
  }

  public Vector getKeys() {
    return mKeys;
  }

  public Vector getValues() {
    return mValues;
  }

  public Object getKey(int index) {
    return mKeys.elementAt(index);
  }

  /**
   * Returns the value at the index as text; a value list (Vector) gives its printed form.
   */
  public String getValue(int index) {
    Object value = mValues.elementAt(index);
    return (value == null) ? null : value.toString();
  }

  public boolean containsKey(Object key) {
    return mKeys.contains(key);
  }
}
