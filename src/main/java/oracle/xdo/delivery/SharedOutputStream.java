/*
 * Copies single-byte writes to each stream in the array, in array order; the array passed in is
 * kept as is.
 */
package oracle.xdo.delivery;

import java.io.IOException;
import java.io.OutputStream;

/**
  * Writes every byte to all of the wrapped output streams.
  */
public class SharedOutputStream extends OutputStream
{
    public static final String RCS_ID = "$Header$";
    
    private OutputStream[]   mOuts = null;
    private int                  j = 0;
    
    public SharedOutputStream( OutputStream[] pOutput )
    {
        mOuts = pOutput;
    }
    
    @Override
    public void write( int i ) throws IOException
    {
        j = 0;
        while( j<mOuts.length )
        {
            // An IOException from one stream ends the loop, so later streams miss that byte.
            mOuts[j].write( i );
            j++;
        }
    }
}
