package oracle.xdo.delivery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.log.XDOLog;

/**
  * <p>Utility Class for Delivery API.
 */
public class DeliveryUtil
{
    public static final String RCS_ID = "$Header: /home/cvs/xdo/src/oracle/xdo/delivery/DeliveryUtil.java,v 1.4 2007/08/08 21:46:00 devuser Exp $";
    
    private DeliveryUtil()
    {
    }
  
    /**
      * Logs a message.
      * @param pThis the calling object.
      * @param pMessage the message to be logged.
      * @param pLogLevel logging level.
      * @param pProps properties.
      */
    public static void log( Object pThis, String pMessage, int pLogLevel, Hashtable pProps )
    {
        if( pProps==null || (pProps!=null&&pProps.get( "LOG_INSTANCE:XDOLog" )==null) )
        {
            if( Logger.isEnabled( pLogLevel ) )
            {
                Logger.log( pThis, pMessage, pLogLevel );
            }
        }
        else
        {
            XDOLog log = (XDOLog)pProps.get( "LOG_INSTANCE:XDOLog" );
            if( log.isEnabled( pLogLevel ) )
            {
                log.write( pThis, pMessage, pLogLevel );
            }
        }
    }
    
    /**
      * Logs an exception.
      * @param pThis the calling object.
      * @param pError the exception to be logged.
      * @param pLogLevel logging level.
      * @param pProps properties.
      */
    public static void log( Object pThis, Throwable pError, int pLogLevel, Hashtable pProps )
    {
        StringWriter   sWriter = null;
        PrintWriter    pWriter = null;
        
        if( pProps==null || pProps.get( "LOG_INSTANCE:XDOLog" )==null )
        {
            if( Logger.isEnabled( pLogLevel ) )
            {
                Logger.log( pThis, pError, pLogLevel );
            }
        }
        else
        {
            XDOLog log = (XDOLog)pProps.get( "LOG_INSTANCE:XDOLog" );
            if( log.isEnabled( pLogLevel ) )
            {
                sWriter = new StringWriter();
                pWriter = new PrintWriter( sWriter );
                pError.printStackTrace( pWriter );
                pWriter.flush();
                log.write( pThis, sWriter.toString(), pLogLevel );
            
                pWriter = null;
                sWriter = null;
            }
        }
    }
    
    /**
      * merges two property sets into one. If pProp2 has common key as pProp1,
      * the value in pProps2 remains.
      * @param pProp1 Hashtable -> String key, Object value
      * @param pProp2 Hashtable -> String key, Object value
      */
    public static Hashtable merge(Hashtable pProp1, Hashtable pProp2)
    {
        Hashtable h   = new Hashtable();
        Enumeration e = null;
        String        key = null;
        
        if( pProp1!=null )
        {
            e = pProp1.keys();
            while( e.hasMoreElements() )
            {
                key = (String)e.nextElement();
                h.put( key, pProp1.get( key ) );
            } 
        }
        
        if( pProp2!=null )
        {
            e = pProp2.keys();
            while( e.hasMoreElements() )
            {
                key = (String)e.nextElement();
                h.put( key, pProp2.get( key ) );
            } 
        }    
        return h;
    }
        
    /**
     * get a list of all the property IDs, values and types.
     * @param pInterfaces names of the interface classes.
     * @param pRequiredOnly if 'true' returns required properties only.
     * @param pReturnTypeOnly if 'true' returns types only, not field's fully qualified names.
     */
    public static Hashtable getPropertyList( String[] pInterfaces, boolean pRequiredOnly, boolean pReturnTypeOnly )
    {
        Hashtable list = new Hashtable();

        for( int i=0; i<pInterfaces.length; i++ )
        {
            try
            {
                getPropertyList( pInterfaces[i], list, pRequiredOnly, pReturnTypeOnly );
            }
            catch( Exception e )
            {
            }
        }
        return list;
    }

    /**
      * Adds the property IDs declared as fields of one interface to pList.
      */
    protected static void getPropertyList( String pInterface, Hashtable pList, boolean pRequiredOnly, boolean pReturnTypeOnly )
      throws ClassNotFoundException, IllegalArgumentException, IllegalAccessException
    {
        Class intf = Class.forName( pInterface );
        String intName = intf.getName();

        Field[] fields = intf.getFields();
        String value = null;
        
        for( int i=0; i<fields.length; i++ )
        {
            value = (String)fields[i].get( null );
            if( value.indexOf( ":" )!=-1 && (!pRequiredOnly || !value.endsWith( "N" )) )
            {
                if( pReturnTypeOnly )
                {
                    pList.put( value, value.substring( value.indexOf( ':' )+1, value.lastIndexOf( ':' ) ) );
                }
                else
                {
                    pList.put( value, intName + "." + fields[i].getName() );
                }
            }
        }
    }
    
    /**
      * Converts an object to a boolean.
      * @param pObj the Object to be converted.
      * @return boolean -- if Boolean, returns the value. If String, returns true if it
      * equals 'true' ignoring case, otherwise false. Any other object returns true.
      */
    public static boolean booleanValue( Object pObj )
    {
        boolean b = true;
        
        if( pObj instanceof Boolean )
            b = ((Boolean)pObj).booleanValue();
        else if( pObj instanceof String )
        {
            if( ((String)pObj).equalsIgnoreCase( "true" ) )
                b = true;
            else
                b = false;
        }
        return b;
    }
    
    /**
      * Converts an object to an integer.
      * @param pObj the Object to be converted.
      * @return int -- if Integer, returns the value. If the parse is failed, returns 0. 
      */
    public static int intValue( Object pObj )
    {
        int i = 0;
        
        if( pObj instanceof Integer )
            i = ((Integer)pObj).intValue();
        else if( pObj instanceof String )
        {
            try
            {
                i = Integer.parseInt( (String)pObj );
            }
            catch( Exception e )
            {
                i = 0;
            }
        }
        return i;
    }
    
    /**
      * Reads from an InputStream and writes to an OutputStream.
      */
    public static int readWrite( InputStream pIn, OutputStream pOut ) throws IOException
    {
        int    length = -1;
        int    lengthRead = 0;
        byte[] buffer = new byte[8192];
    
        while( (length = pIn.read( buffer ))!=-1 )
        {
            pOut.write( buffer, 0, length );
            lengthRead += length;
        }
        return lengthRead;
    }
    
    /**
      * Returns a stack trace of the exception
      * @param e The exception
      * @return String the stack trace
      */
    public static String getStackTrace( Throwable e )
    {
        StringWriter sw = null;
        PrintWriter  pw = null;
        
        try
        {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
        
            e.printStackTrace( pw );
            pw.flush();
            pw.close();
            String s = sw.toString();
            pw = null;
            sw = null;            
            return s;
        }
        finally
        {
            pw = null;
            sw = null;            
        }
    }
    
    /**
      * Determines whether this string needs to be converted or not.
      * @param pString The string to determine if it is multi-byte or not.
      * @return true if each character is ASCII only
      */
    public static boolean isAscii( String pString )
    {
        for( int i=0; i<pString.length(); i++ )
            if( pString.charAt( i )>0x007F )
                return false;
        return true;
    }
    
    public static String encodeDirectoryName( String directoryName, String enc  )
    {
        if( enc==null || !isEncodingAvailable( enc ) )
            return directoryName;
            
        StringTokenizer st = new StringTokenizer( directoryName, "/" );
        
        StringBuffer stbuf = new StringBuffer();
        
        String s = null;
        
        if( directoryName.startsWith( "/" ) )
            stbuf.append( "/" );

        while( st.hasMoreTokens() )
        {
            s = st.nextToken();
            stbuf.append( encodeURL( s, enc ) );
            if( st.hasMoreElements() )
                stbuf.append( "/" );
        }
        
        if( directoryName.endsWith( "/" ) )
            stbuf.append( "/" );
        
        return stbuf.toString();
    }
  
    
    public static String encode( String str, String enc )
    {
        if( enc==null || !isEncodingAvailable( enc ) )
            return str;
            
        return encodeURL( str, enc );    
    }
    
    public static boolean isEncodingAvailable( String enc )
    {
    
        try
        {
        
            "".getBytes( enc );
            return true;
        }
        catch( UnsupportedEncodingException e )
        {
            return false;
        }
    }
  
    /**
      * <p>Characters that are <i>not</i> encoded: <pre>
      * '-' '_' '.' '!' '~' '*' ''' '(' ')'
      * A-Z a-z 0-9 '%'</pre>
      * A space is written as %20.
      */
    static String unreserved = new String( "-_.!~*'()" + 
                                           "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +  
                                           "abcdefghijklmnopqrstuvwxyz " +
                                           "0123456789%" );
    static int    caseUpper = 'a'-'A';
    
    /**
      * <p>Same as URLEncoder.encode() except for the fact that it does NOT encode the above 'unreserved' characters.
      * @param s the String to be encoded.
      */
    private static String encodeURL( String s, String enc )
    {
        StringBuffer out = new StringBuffer( s.length() );
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        OutputStreamWriter writer;
        try
        {
            writer = new OutputStreamWriter( buf, enc );
        }
        catch( UnsupportedEncodingException e )
        {
            writer = new OutputStreamWriter( buf );
        }
        
        for( int i = 0; i < s.length(); i++ )
        {
            int c = (int)s.charAt( i );
            if( unreserved.indexOf( c )!=-1 )
            {
                if( c==' '||c=='+' )
                    out.append("%20");
                else
                    out.append((char)c);
            }
            else{
                try{
                    writer.write(c); // automatically converted to bytes
                    writer.flush();
                }
                catch(IOException e){
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for(int j=0; j<ba.length; j++){
                    out.append('%');
                    char ch = Character.forDigit(((int)ba[j]>>4) & 0xF, 16);
                    if( Character.isLetter(ch))
                        ch -= caseUpper;
                    out.append(ch);
                    ch = Character.forDigit((int)ba[j] & 0xF, 16);
                    if( Character.isLetter(ch))
                        ch -= caseUpper;
                    out.append( ch );
                }
                buf.reset();
            }
        }                    
        return out.toString();                                 
    }

    /**
      * Locates first occourance of pOrgValue within pSource and replaces that
      * value with pNewValue
      * @param pSource Source String.
      * @param pOrgValue the value to be replaced.
      * @param pNewValue the value to substitute.
      * @return String the value of the modified string
      */
    public static String replaceString( String pSource, String pOrgValue, String pNewValue )
    {
        int idx  = pSource.indexOf( pOrgValue );
        if( idx==-1 ) return pSource;
        StringWriter sw = new StringWriter();
        sw.write( pSource.substring( 0, idx ) );
        sw.write( pNewValue );
        sw.write( pSource.substring( idx+pOrgValue.length() ) );
        return sw.toString();
    }

    /**
      * Zips HTML document and its associated images.
      * @param pHtmlFilename filename of the html document.
      * @param pHtmlDocument HTML input stream of the document.
      * @param pDestination The destination of the zip file as an OutputStream.
      * @param pCurrentDir The current directory of the HTML file. 
      * @param pDirMappings Mappings from directory alisases to physical directory.
      * @param pTempFile A temporary file to write the parsed HTML document. If the file is large, this file can be used to store the parsed HTML document temporarily. If null, a ByteArrayOutputStream is used instead.
      * @param pTempFileForOriginal a temporary file to write the original HTML document. If null, the original document is not added to the zip file.
      * @param pOriginalHtmlFilename the filename of the original document in the zip file. Defaults to "__original__.html".
      */
    public static void zipHtmlWithImages( String      pHtmlFilename, 
                                          InputStream pHtmlDocument,
                                          OutputStream pDestination, 
                                          String      pCurrentDir,
                                          Properties  pDirMappings,
                                          File        pTempFile, 
                                          File        pTempFileForOriginal,
                                          String      pOriginalHtmlFilename
                                         ) throws IOException
    {
        int     nextByte = 0;
        int     cnt = 0;
        byte[]  header = null;
        String  imgSrc = null;
        Hashtable        mImages = new Hashtable(); // Hashtable < [new filename in zip], [pointer to File] > 
        ByteArrayOutputStream buf= null; 
        ZipOutputStream   zout = null;
        OutputStream       out = null;
        InputStream         in = null;
        File               file= null;
        String          filename = null;
        
        if( pOriginalHtmlFilename==null )
            pOriginalHtmlFilename = "__original__.html";
        
        // save the original in the temp file first.
        if( pTempFileForOriginal!=null )
        {
            out = new BufferedOutputStream( new FileOutputStream( pTempFileForOriginal ) );           
            try
            {
                readWrite( pHtmlDocument, out );
                out.flush();
            }
            finally
            {
                out.close();
            }
            out = null;
            pHtmlDocument = new BufferedInputStream( new FileInputStream( pTempFileForOriginal ) );
        }else pTempFileForOriginal = null;
        
        OutputStream parsedHtml = null;
        PushbackInputStream html = new PushbackInputStream( pHtmlDocument, 6 );
        
        try
        {
            if( pTempFile!=null )
                parsedHtml = new BufferedOutputStream( new FileOutputStream( pTempFile ) );
            else
                parsedHtml = new ByteArrayOutputStream();
                
            while( true )
            {
                nextByte = html.read();
                if( nextByte==-1 ) // end of html document
                {
                    log( null, "Reached the end of InputStream.", 1, null );
                    break;
                }
        
                if( nextByte=='<' )
                {
                    parsedHtml.write( nextByte );
                    header = new byte[6]; // long enough to hold "embed "
                    // pushed back, so a '<' among these bytes or the end of the document is still seen
                    html.unread( header, 0, html.readNBytes( header, 0, 6 ) );
                
                    if( new String( header, "UTF-8" ).toLowerCase().startsWith( "img " ) || 
                        new String( header, "UTF-8" ).toLowerCase().startsWith( "embed " ) )
                    {
                        cnt++;
                        log( null, cnt+"th <img>/<embed> tag - Beginning of the tag.", 1, null );
                        buf = new ByteArrayOutputStream();
                    
                        // reads until the end of the IMG tag or the end of the document
                        while( true )
                        {
                            nextByte = html.read();
    
                                if( nextByte=='>' )
                                {
                                    buf.write( nextByte );
                                    log( null, cnt+"th <img>/<embed> tag - Reached the end of the tag.", 1, null );
                                    break;
                                }
                                else if( nextByte==-1 )
                                {
                                    log( null, "Reached the end of the HTML document before closing <img>/<embed> tag... output the contents as is.", 1, null );
                                    break;
                                }
                            buf.write( nextByte );
                        }
                    
                        if( nextByte==-1 )
                        {
                            parsedHtml.write( buf.toByteArray() );
                        }
                        else
                        {
                            // BEGINNING OF PROCESSING A TAG
                            imgSrc = findAttribute( buf.toString( "UTF-8" ), "src" );
                            if( imgSrc==null )
                            {
                                log( null, cnt+"th <img>/<embed> tag - No src attribute found", 1, null );
                                parsedHtml.write( buf.toByteArray() );
                                continue; // while loop
                            }
                        
                            log( null, cnt+"th <img>/<embed> tag - Original image src : "+imgSrc, 1, null  );
                        
                            Object pointer = isAvailable( imgSrc, pCurrentDir, pDirMappings );
                            if( pointer!=null )
                            {
                                int dotIdx = imgSrc.lastIndexOf( '.' );
                                filename = cnt+( dotIdx!=-1 ? imgSrc.substring( dotIdx, imgSrc.length() ) : "" );
                                imgSrc = replaceAttribute( buf.toString( "UTF-8" ), "src", imgSrc, filename );
                                parsedHtml.write( imgSrc.getBytes( "UTF-8" ) );
                                mImages.put( filename, pointer );
                                if( pointer instanceof File )
                                {
                                    log( null, cnt+"th <img>/<embed> tag - source is reachable : "+((File)pointer).getAbsolutePath(), 1, null  );
                                }
                                log( null, cnt+"th <img>/<embed> tag - source is replaced with : "+filename, 1, null  );
                                continue; // while loop
                            }
                            else
                            {  
                                parsedHtml.write( buf.toByteArray() );
                                log( null, cnt+"th <img>/<embed> tag - source is NOT reachable. Value will be used as is.", 1, null  );
                                continue; // while loop
                            }
                        }
                    }
                }
                else
                {
                    parsedHtml.write( nextByte );
                }
            }

            parsedHtml.flush();
            parsedHtml.close();
            
            zout = new ZipOutputStream( pDestination );
            
            log( null, "Writing the parsed HTML file to the zip file : "+pHtmlFilename, 1, null  );
        
            if( parsedHtml instanceof ByteArrayOutputStream )
                in = new ByteArrayInputStream( ((ByteArrayOutputStream)parsedHtml).toByteArray() );
            else
                in = new BufferedInputStream( new FileInputStream( pTempFile ) );
    
            zout.putNextEntry( new ZipEntry( pHtmlFilename ) );
            readWrite( in, zout );
            zout.closeEntry();
            in.close();
            in = null;
            if(pTempFileForOriginal!=null){
                log( null, "Writing the original HTML file to the zip file : "+pOriginalHtmlFilename, 1, null );
                in = new BufferedInputStream( new FileInputStream( pTempFileForOriginal ) );
                zout.putNextEntry( new ZipEntry( pOriginalHtmlFilename ) );
                readWrite( in, zout );
                zout.closeEntry();
                in.close();
                in = null;
            }
    
            Enumeration e = mImages.keys();
            while( e.hasMoreElements() )
            {
                filename = (String)e.nextElement();
                file     = (File)mImages.get( filename );
        
                if( file.exists() )
                {
                    log( null, "Writing the image file to the zip file : "+filename, 1, null  );
                    zout.putNextEntry( new ZipEntry( filename ) );
                    in = new BufferedInputStream( new FileInputStream( file ) );
                    readWrite( in, zout );
                    zout.closeEntry();
                    in.close();
                    in = null;
                }
            }
            zout.finish();
            zout.flush();
        }
        catch( IOException e )
        {
            throw e;
        }
        finally
        {
            if( buf!=null )
            {
                try{ buf.close(); } catch( Exception e ){}
            }
            if( in!=null )
            {
                try{ in.close(); } catch( Exception e ){}
            }
            if( out!=null )
            {
                try{ out.close(); } catch( Exception e ){}
            }
            if( parsedHtml!=null )
            {
                try{ parsedHtml.close(); } catch( Exception e ){}
            }
            if( pTempFileForOriginal!=null )
            {
                try{ html.close(); } catch( Exception e ){}
            }
            buf = null;
            in  = null;
            out = null;
            parsedHtml = null;
        }
    }
    
    /**
      * Finds the quoted value of an attribute of an HTML tag and returns it. If not found, returns null
      * @param pSource Source String
      * @param pAttrName Attribute to find.
      * @return String value of the attribute. Null if not found.
      */
    public static String findAttribute( String pSource, String pAttrName )
    {
        // PASS 1: find the index right after the matching attribute name with the delim space.
        int idx  = pSource.toLowerCase().indexOf( " "+pAttrName );
        int eidx = 0;
        if( idx==-1 ) return null;
        idx += pAttrName.length()+1;

        // read until '='
        while( true )
        {
            if( pSource.charAt( idx )== '=' )
            {
                // skip spaces until the opening '"'
                idx++;
                while( true )
                {
                    if( pSource.charAt( idx )=='"' )
                    {
                        idx++;
                        break;
                    }
                    else if( pSource.charAt( idx )==' ' )
                    {
                        idx++;
                    }
                    else
                        return null;
                }
                break;
            }
            else if( pSource.charAt( idx )==' ' )
                idx++;
            else
                return null;
        }
        
        // PASS 2: src="blah blah " -- catches value of 'blah blah '
        for( eidx=idx; eidx<pSource.length() && pSource.charAt( eidx )!='"'; eidx++ )
        {
        }
        if( eidx==pSource.length() ) return null;

        return pSource.substring( idx, eidx );
    }

    /**
      * Replaces the quoted value of an attribute that findAttribute found in an HTML tag.
      * @param pSource Source String
      * @param pAttrName Attribute whose value is replaced.
      * @param pOrgValue the value findAttribute returned for it.
      * @param pNewValue the value to substitute.
      * @return String the tag with the new value
      */
    public static String replaceAttribute( String pSource, String pAttrName, String pOrgValue, String pNewValue )
    {
        int idx = pSource.indexOf( '"', pSource.toLowerCase().indexOf( " "+pAttrName ) ) + 1;
        return pSource.substring( 0, idx ) + pNewValue + pSource.substring( idx+pOrgValue.length() );
    }
    
    /**
      * Checks whether the file specified by pFileLocation can be read or not.
      * Returns the handle of the file if the file can be read. if not, null.
      * @return Object the File specified by pFileLocation, or null
      */
    public static Object isAvailable( String pFileLocation, String pCurrentDir, Hashtable pDirMappings )
    {
        // pCurrentDir: current directory of the html file
        
        if( pFileLocation.startsWith( "http://" ) ||  pFileLocation.startsWith( "https://" ) )
        {
            return null;
        }
        else if( pFileLocation.startsWith( "file://" ) )
        {
            // possibilities : file://c:/OraHome_home/...
            //                 file:///OraHome_home/...
            pFileLocation = pFileLocation.substring( "file://".length() );
        }
        
        File f = new File( pFileLocation );
        
        if( f.exists() && f.canRead() )
            return f;
        else
        {
            // relative paths are tried against the current directory
            if( !pFileLocation.startsWith( "/" ) && !pFileLocation.startsWith( "\\" ) )
            {
                f = new File( pCurrentDir, pFileLocation );
                if( f.exists() && f.canRead() )
                    return f;
            }
            
            if( pDirMappings!=null )
            {
                String            s = null;
                String         root = null;
                boolean  isReplaced = false;
                
                if( pDirMappings.get( "/" )!=null )
                    root = (String)pDirMappings.get( "/" );

                    Enumeration e = pDirMappings.keys();
               
                    while( e.hasMoreElements() )
                    {
                        s = (String)e.nextElement();
                       
                        if( s.equals( "/" ) )
                            continue;
                        if( pFileLocation.startsWith( s ) )
                        {
                            pFileLocation = (String)pDirMappings.get(s) + pFileLocation.substring( s.length() );
                            isReplaced = true;
                            break;
                        }    
                    }
                
                    if( !isReplaced && (pFileLocation.startsWith( "/" ) || pFileLocation.startsWith( "\\" )) && 
                        root!=null ) // no mapping matched, absolute path and the default '/' exists.
                    {
                        pFileLocation = root+pFileLocation.substring( 1, pFileLocation.length() );
                    }
                    
                    f = new File( pFileLocation );
                   
                    if( f.exists() && f.canRead() ) // mapped path
                        return f;
                    else
                    {
                        // try the mapped path relative to the current directory
                        f = new File( pCurrentDir, pFileLocation );
                        if( f.exists() && f.canRead()  )
                            return f;
                        
                        return null;
                    }        
            }
            else
                return null;
        }
    }
    
    public static boolean isPDFDocument( String pdfPath )
    {
        RandomAccessFile raf;
        boolean isPDF = false;

        try
        {
            raf = new RandomAccessFile( pdfPath, "r" );
            byte[] pdfHeader = new byte[7];
            raf.read( pdfHeader );
            raf.close();
            
            if( pdfHeader[0]=='%' && pdfHeader[1]=='P' && pdfHeader[2]=='D' && 
                pdfHeader[3]=='F' && pdfHeader[4]=='-' && pdfHeader[5]=='1' && 
                pdfHeader[6]=='.'
              )
                isPDF = true;
            else
                isPDF = false;
        }
        catch( IOException ioe )
        {
            Logger.log( ioe );
            return false;
        }
        
        return isPDF;
    }
}
