/*
 * Declares a cloneable formula that shifts its addresses and swaps names.
 */
package oracle.xdo.excel.user;

import java.util.Vector;

public interface Formula{
	public static final String RCS_ID="$Header$";
	public void changeAddress(int rowOffset, int colOffset);
	public void changeNames(Vector oldNames, Vector newNames);
	public Object clone();
}
