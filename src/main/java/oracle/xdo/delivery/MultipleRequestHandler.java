/*
 * Collects delivery requests so one document can be written to all of them at once.
 * getDocumentOutputStream gathers each request's own document stream into a SharedOutputStream
 * that copies every byte to each, and submitRequests and closeRequests then call submit and close
 * on each request in the order added. Requests added after the shared stream is built don't
 * receive its bytes.
 */
package oracle.xdo.delivery;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MultipleRequestHandler
{
    public static final String RCS_ID = "$Header$";

    private Vector               mReqs = new Vector();
    private SharedOutputStream   mOut;
    
    public void addRequest( DeliveryRequest pRequest )
    {
        mReqs.addElement( pRequest );
    }
    
    public Enumeration getRequests()
    {
        return mReqs.elements(); 
    }
    
    public OutputStream getDocumentOutputStream() throws DeliveryException
    {
        OutputStream[]  outs = new OutputStream[mReqs.size()];
        
        for( int i=0; i<mReqs.size(); i++ )
        {
             // A DeliveryException from any request ends the loop, and no shared stream is built.
             outs[i] = ((DeliveryRequest)mReqs.elementAt( i )).getDocumentOutputStream();
        }

        // Each call builds a new shared stream and replaces the one held before.
        mOut = new SharedOutputStream( outs );
        
        return mOut; 
    }
    
    public void submitRequests() throws DeliveryException
    {
        for( int i=0; i<mReqs.size(); i++ )
        {
             ((DeliveryRequest)mReqs.elementAt( i )).submit();
        }
    }
    
    public void closeRequests() throws DeliveryException
    {
        for( int i=0; i<mReqs.size(); i++ )
        {
             ((DeliveryRequest)mReqs.elementAt( i )).close();
        }
    }
}
