/*
 * Parses Java-style number text into BigDecimal, Long or Double by removing one trailing
 * type-suffix letter and handing the rest to the standard parser. Each method returns null for
 * null or empty input and rethrows any NumberFormatException unchanged. The methods share no
 * state.
 */
package oracle.xdo.common.formula2.impl;

import java.math.BigDecimal;

/**
 * Utility class
 */
public class Utils {
    public static BigDecimal toBigDecimal(String javaNumber)
    throws NumberFormatException {
        BigDecimal rv = null;
        String s = javaNumber;
        if(s!=null && s.length()>0) {
            char lastCh = s.charAt(s.length()-1);
            // Only one suffix character is removed, so "1.5d" becomes "1.5" and "10L" becomes 10,
            // while "d" alone becomes "" and makes the constructor throw.
            if(lastCh=='D' || lastCh=='d' || lastCh=='f' || lastCh=='F'
               || lastCh=='l' || lastCh=='L')
                s = s.substring(0, s.length()-1);
            try {
                rv = new BigDecimal(s);
            } catch(NumberFormatException ex) {
                throw ex;
            }
        }
        return rv;
    }

    public static Long toLong(String javaNumber)
    throws NumberFormatException {
        Long rv = null;
        String s = javaNumber;
        if(s!=null && s.length()>0) {
            char lastCh = s.charAt(s.length()-1);
            // Only l or L is removed here, so "3.0d" reaches Long.valueOf unchanged and throws
            // NumberFormatException.
            if(lastCh=='l' || lastCh=='L')
                s = s.substring(0, s.length()-1);
            try {
                rv = Long.valueOf(s);
            } catch(NumberFormatException ex) {
                throw ex;
            }
        }
        return rv;
    }

    public static Double toDouble(String javaNumber)
    throws NumberFormatException {
        Double rv = null;
        String s = javaNumber;
        if(s!=null && s.length()>0) {
            char lastCh = s.charAt(s.length()-1);
            // The same suffixes as toBigDecimal are removed, so "2f" gives 2.0 and "7L" gives 7.0.
            if(lastCh=='D' || lastCh=='d' || lastCh=='f' || lastCh=='F'
               || lastCh=='l' || lastCh=='L')
                s = s.substring(0, s.length()-1);
            try {
                rv = Double.valueOf(s);
            } catch(NumberFormatException ex) {
                throw ex;
            }
        }
        return rv;
    }
}
