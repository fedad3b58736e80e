/*
 * Declares an empty marker type for a cell's conditional format.
 */
package oracle.xdo.excel.user;

public interface ConditionalFormat{
	public static final String RCS_ID="$Header$";
}
