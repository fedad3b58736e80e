package oracle.xdo.delivery.smtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Represents an attachment in an email message. For HTML documents, local images that are included
 * in the HTML document are embedded within the document ("HTML document with embedded images").
 * This class also provides helper methods such as adding another attachment or html page.
 *
 */
public class Attachment
  extends MimeMultipart implements SMTPPropertyDefinitions
{
  protected Hashtable mProps = null;
  private OutputStream mOut = null;
  private Hashtable mImages = null;
  private int refid = 0;

  /**
   * Constructor
   */
  public Attachment() throws MessagingException
  {
    super();
    setSubType("mixed");
  }

  /**
   * Constructor
   */
  public Attachment(final DataSource pDataSource) throws MessagingException
  {
    super(pDataSource);
    setSubType("mixed");
  }

  /**
   * Constructor
   */
  public Attachment(final Hashtable pProps) throws MessagingException
  {
    super();
    mProps = pProps;
    setSubType("mixed");
  }


  /**
   * Sets the properties
   */
  public void setProperties(final Hashtable pProps)
  {
    mProps = pProps;
  }


  /**
   * Adds an HTML document as a body of the email message.<br/>
   * The directory used to search local images contained in the document is the directory that the html document
   * is found. If the method can't find any images, they will be referenced as-is.
   *
   * @param pFileName the name of the html file
   * @throws DeliveryException reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, Hashtable)
   * @see #addHtmlAttachment(String, String, String)
   */
  public void addHtmlAttachment(final String pFileName)
    throws DeliveryException
  {
    addHtmlAttachment(pFileName, new MimeBodyPart(), null);
  }


  /**
   * Adds an HTML document and maps the specified directory to a local directory where
   * the images can be found.
   *
   * @param pFileName the name of the html file
   * @param pURLPath URL pointing to the target directory
   * @param pPhysicalPath local directory path used to search for local images
   * @throws DeliveryException reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, Hashtable)
   */
  public void addHtmlAttachment(final String pFileName,
                                final String pURLPath,
                                final String pPhysicalPath)
    throws DeliveryException
  {
    final Hashtable h = new Hashtable(1);

    h.put(pURLPath, pPhysicalPath);
    addHtmlAttachment(pFileName, new MimeBodyPart(), h);
  }


  /**
   * Adds an HTML document and maps the specified directory to a local directory where
   * the images can be found.
   *
   * @param pFileName the name of the html file
   * @param pDirMappings The pair of directory path in the HTML document and
   *          the local directory path (e.g. %reportdir% and C:\xdo\tempdir\ID )
   * @throws DeliveryException reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, String, String)
   */
  public void addHtmlAttachment(final String pFileName,
                                final Hashtable pDirMappings)
    throws DeliveryException
  {
    addHtmlAttachment(pFileName, new MimeBodyPart(), pDirMappings);
  }


  public void addHtmlAttachment(final String pFileName,
                                final MimeBodyPart pBodyPart,
                                final Hashtable pDirMappings)
    throws DeliveryException
  {
    FileInputStream fin = null;
    try
    {
      final File f = new File(pFileName);

      fin = new FileInputStream(f);
      addHtmlAttachment(fin, f.getName(), f.getParent(), pBodyPart, pDirMappings);
      fin.close();
      fin = null;
    }
    catch (IOException e)
    {
      throw new DeliveryException(e);
    }
    finally
    {
      if (fin != null)
        try { fin.close(); } catch (IOException e) { }
      fin = null;
    }
  }


  /**
   * Adds an HTML document.
   *
   * @param pHtmlDocument InputStream of the html document
   * @param pFileName specifies the target path in case the HTML contains image(s)
   *                  in the current directory.
   * @param pCurrentDir specifies the current (CID) directory for the file being added.
   * @param pBodyPart MimeBodyPart to which the converted HTML document is added.
   * @param pDirMappings The pair of directory path in the HTML document and the local
   *                     directory path (e.g. %reportdir% and C:\xdo\tempdir\ID )
   *
   * @throws DeliveryException reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, String, String)
   * @see #addHtmlAttachment(String, Hashtable)
   */
  public void addHtmlAttachment(final InputStream pHtmlDocument,
                                final String pFileName,
                                final String pCurrentDir,
                                final MimeBodyPart pBodyPart,
                                final Hashtable pDirMappings)
    throws DeliveryException
  {
    addHtmlAttachment(pHtmlDocument, pFileName, pCurrentDir, pBodyPart, pDirMappings, -1, "inline");
  }


  /**
   * Adds an HTML document.
   *
   * @param pHtmlDocument InputStream of the HTML document
   * @param pFileName specifies the target path in case the HTML contains image(s)
   *                  in the current directory.
   * @param pCurrentDir specifies the current (CID) directory for the file being added.
   * @param pBodyPart MimeBodyPart to which the converted HTML document is added.
   * @param pDirMappings The pair of directory path in the HTML document and the local
   *                     directory path (e.g. %reportdir% and C:\xdo\tempdir\ID )
   * @param pIndex specifies the index where the attachment is added. -1 indicates end
   * @param pDisposition specifies the Content-Disposition to be used
   * @see MimeBodyPart#setDisposition
   *
   * @throws DeliveryException reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, String, String)
   * @see #addHtmlAttachment(String, Hashtable)
   */
  public void addHtmlAttachment(final InputStream pHtmlDocument,
                                final String pFileName,
                                final String pCurrentDir,
                                final MimeBodyPart pBodyPart,
                                final Hashtable pDirMappings,
                                final int pIndex,
                                final String pDisposition)
    throws DeliveryException
  {
    addHtmlAttachment(pHtmlDocument, pFileName, "text/html", pCurrentDir, pBodyPart, pDirMappings, pIndex, pDisposition);
  }


  /**
   * Adds an HTML document.
   *
   * @param pHtmlDocument InputStream of the html document
   * @param pFileName specifies the target path in case the HTML contains image(s)
   *                  in the current directory.
   * @param pContentType specifies content type
   * @param pCurrentDir specifies the current (CID) directory for the file being added.
   * @param pBodyPart MimeBodyPart to which the converted HTML document is added.
   * @param pDirMappings The pair of directory path in the HTML document and the local directory path
   *                     (e.g. %reportdir% and C:\xdo\tempdir\ID )
   * @param pIndex specifies the index where the attachment is added. -1 indicates end
   * @param pDisposition specifies the Content-Disposition to be used
   * @see MimeBodyPart#setDisposition
   *
   * @throws DeliveryException Reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, String, String)
   * @see #addHtmlAttachment(String, Hashtable)
   */
  public void addHtmlAttachment(final InputStream pHtmlDocument,
                                final String pFileName,
                                final String pContentType,
                                final String pCurrentDir,
                                final MimeBodyPart pBodyPart,
                                final Hashtable pDirMappings,
                                final int pIndex,
                                final String pDisposition)
    throws DeliveryException
  {
    addHtmlAttachment(pHtmlDocument, pFileName, pContentType, pCurrentDir, pBodyPart, pDirMappings, pIndex, pDisposition, false);
  }

  /**
   * Adds an HTML document.
   *
   * @param pHtmlDocument InputStream of the html document
   * @param pFileName specifies the target path in case the HTML contains image(s)
   *                  in the current directory.
   * @param pContentType specifies content type
   * @param pCurrentDir specifies the current (CID) directory for the file being added.
   * @param pBodyPart MimeBodyPart to which the converted HTML document is added.
   * @param pDirMappings The pair of directory path in the HTML document and the local directory path
   *                     (e.g. %reportdir% and C:\xdo\tempdir\ID )
   * @param pIndex specifies the index where the attachment is added. -1 indicates end
   * @param pDisposition specifies the Content-Disposition to be used
   * @param deleteImages specifies whether images will be deleted or not
   * @see MimeBodyPart#setDisposition
   *
   * @throws DeliveryException Reports any error encountered while adding the HTML file
   * @see #addHtmlAttachment(String, String, String)
   * @see #addHtmlAttachment(String, Hashtable)
   */
  public void addHtmlAttachment(final InputStream pHtmlDocument,
                                final String pFileName,
                                final String pContentType,
                                final String pCurrentDir,
                                final MimeBodyPart pBodyPart,
                                final Hashtable pDirMappings,
                                final int pIndex,
                                final String pDisposition,
                                final boolean deleteImages)
    throws DeliveryException
  {
      DeliveryUtil.log(this, "Start parsing HTML file..." +
                "(filename:" + pFileName + ")" +
                "(current dir:" + pCurrentDir + ")", 1, mProps);

    final ByteArrayOutputStream parsedHtml = new ByteArrayOutputStream();
    ByteArrayOutputStream buf = null;
    ByteArrayInputStream in = null;
    int ch = 0;
    byte[] tagStart = null;
    String imgSrc = null;
    mImages = new Hashtable();
    final PushbackInputStream doc = new PushbackInputStream(pHtmlDocument, 6);

    try 
    {
l_outer: 
      for ( ; ; )
      {
        ch = doc.read();

        if (ch == -1)
        {
          DeliveryUtil.log(this, "Reached the end of InputStream.", 1, mProps);
          break l_outer;
        }

        // Start of the tag
        if (ch == '<')
        {
          parsedHtml.write(ch);
          tagStart = new byte[6];
          // The bytes after '<' are pushed back, so a '<' among them or the end of the stream is
          // still seen by the scan.
          doc.unread(tagStart, 0, doc.readNBytes(tagStart, 0, 6));
          
          final String elem = new String(tagStart,"UTF-8").toLowerCase();

          // IMG tag or EMBED
          if (elem.startsWith("img ") || elem.startsWith("embed "))
          {
            refid++;
            DeliveryUtil.log(this, refid + "th <img>/<embed> tag - Beginning of the tag.", 1, mProps);

              buf = new ByteArrayOutputStream();

              // Read the whole tag
l_inner:
              for ( ; ; )
              {
                ch = doc.read();

                if (ch == '>')
                {
                  buf.write(ch);
                  // Closing tag found
                  DeliveryUtil.log(this, refid + "th <img>/<embed> tag - Reached the end of the tag.", 1, mProps);
                  break l_inner;
                }  
                else if (ch == -1)
                {
                  // This is really a malformed HTML doc, but just in case
                  DeliveryUtil.log(this, "Reached the end of the HTML document " +
                            "before closing <img>/<embed> tag... " +
                            "output the contents as is.", 1, mProps);
                  break l_inner;
                }
                else
                  buf.write(ch);
              }
          }
          // Other tags
          else
          {
            // We do not need to continue if the tag is not an img or embed.
            continue l_outer;
          }
        }
        // Not a tag
        else
        {
          parsedHtml.write(ch);
          // We do not need to continue in this case.
          continue l_outer;
        }

        /*
        ** By this point, the value of variable ch is either '>' or -1.
        ** If it's -1, don't bother go into the if-else if block anymore
        */
        // Parsing logic for img tag

        if (ch == -1)
        {
          parsedHtml.write(buf.toByteArray());
          continue l_outer;
        }
        imgSrc = DeliveryUtil.findAttribute(buf.toString("UTF-8"),"src");

        if (imgSrc == null)
        // The tag does not have src attribute. 
        {
          DeliveryUtil.log(this, refid + "th <img>/<embed> tag - No src attribute found", 1, mProps);
          parsedHtml.write(buf.toByteArray());
          continue l_outer;
        }

          DeliveryUtil.log(this, refid + "th <img>/<embed> tag - Original image src : " + imgSrc, 1, mProps);

        // Determine whether a linked image is reachable or not.
        final Object pointer = DeliveryUtil.isAvailable(imgSrc, pCurrentDir, pDirMappings);

        if (pointer != null)
        {
          // Store it for later use.
          mImages.put(refid + "", pointer);
          // Replace the source with a cid reference
          imgSrc = DeliveryUtil.replaceAttribute(buf.toString("UTF-8"), "src", imgSrc, "cid:" + refid);
          parsedHtml.write(imgSrc.getBytes("UTF-8"));

          if (pointer instanceof File)
            DeliveryUtil.log(this, refid + "th <img>/<embed> tag - source is reachable : " +
                    ((File)pointer).getAbsolutePath(), 1, mProps);
          
          DeliveryUtil.log(this, refid + "th <img>/<embed> tag - source will be replaced with cid:" + 
                    refid, 1, mProps);
        }
        else
        {
          // Source not reachable; keep the tag as is
          parsedHtml.write(buf.toByteArray());

          DeliveryUtil.log(this, refid + "th <img>/<embed> tag - source is NOT reachable. " +
                    "Value will be used as is.", 1, mProps);
        }
      }

      /*
       * The parsed html goes into a "related" multipart together with its images
       */
      final Attachment html = new Attachment();
      html.setSubType("related");

      in = new ByteArrayInputStream(parsedHtml.toByteArray());
      if (pContentType != null)
        html.addAttachment(pFileName, pContentType, pBodyPart, in, -1, null);
      else
        html.addAttachment(pFileName, "text/html", pBodyPart, in, -1, pDisposition);
      in.close();
      in = null;

      DeliveryUtil.log(this, parsedHtml.toString("UTF-8"), 1, mProps);

      /*
       * Setup the basic code at this point for images
       */
      String id = null;
      Object pointer = null;
      MimeBodyPart mp = null;
      InputStream imageStream = null;

        String filename = null;
        final Enumeration e = mImages.keys();

        while (e.hasMoreElements())
        {
          id = (String)e.nextElement();
          pointer = mImages.get(id);

          DeliveryUtil.log(this, "addHtmlAttachment(): Adding an image" +
                " (cid:" + id + ")", 1, mProps);

            // File input stream
            imageStream = new FileInputStream((File)pointer);
            filename = ((File)pointer).getName();

          try
          {
          mp = new MimeBodyPart();
          mp.setHeader("Content-ID", "<" + id + ">");

		  if (filename.toLowerCase().endsWith("svg")) {
			  html.addAttachment(filename, "image/svg+xml", mp, imageStream, -1, "inline");
		  }
		  else {
		      html.addAttachment(filename, "image/jpg;name=\"" + id + ".jpg\"", mp, imageStream, -1, "inline");
		  }
          }
          finally
          {
          imageStream.close();
          imageStream = null;
          }
        }

      /*
       * Now time to add the html file
       */
      final MimeBodyPart htmlBody = new MimeBodyPart();
      htmlBody.setContent(html);

      if (pIndex == -1)
        addBodyPart(htmlBody);
      else
        addBodyPart(htmlBody, pIndex);

      if(deleteImages && mImages != null)
      {
        String imagePath = null;
        final Enumeration keys = mImages.keys();
        
        while(keys.hasMoreElements()) 
        {
          try
          {
            final Object key = keys.nextElement();
            final File image = (File)mImages.get(key);
            imagePath = image.getCanonicalPath();
            
            if(!image.delete())
            {
              throw new Exception();
            }
          }
          catch(Throwable t)
          {
            final StringBuffer logBuffer = new StringBuffer();
            logBuffer.append(imagePath).append(" is not deleted properly.");

            Logger.log(logBuffer.toString(), 5);
          }
        }
      }
      
      mImages = null;
      in = null;
    }
    catch(IOException e)
    {
      throw new DeliveryException(e);
    }
    catch(MessagingException e)
    {
      throw new DeliveryException(e);
    }
    finally
    {
      in = null;
    }
  }


  /**
   * Adds a file to the HTML page.
   *
   * @param pFileName Name of the file as it will appear in the attachment
   * @param pContentType MIME type of the file (e.g. image/jpg)
   * @param pBody contents of the file
   * @throws DeliveryException reports any error encountered while adding the attachment
   */
    public void addAttachment(final String pFileName,
                              final String pContentType,
                              final InputStream pBody)
    throws DeliveryException
    {
        addAttachment(pFileName,pContentType,new MimeBodyPart(),pBody,-1, "inline");
    }

  /**
   * Adds a file to the HTML page.
   *
   * @param pSourceFileName name of the source file
   * @param pFileName Name of the file as it will appear in the attachment
   * @param pContentType MIME type of the file (e.g. image/jpg)
   * @throws DeliveryException reports any error encountered while adding the attachment
   */
        public void addAttachment(final String pSourceFileName,
                                  final String pFileName,
                                  final String pContentType)
    throws DeliveryException
    {
        addAttachment(pSourceFileName,pFileName,pContentType,new MimeBodyPart(),-1, "inline");
    }

    void addAttachment(final String pFileName,
                       final String pContentType,
                       final MimeBodyPart pMimeBody,
                       final InputStream pBody,
                       final int pPos,
                       final String pDisposition)
    throws DeliveryException
    {
      ByteArrayOutputStream bout = null;

      try
      {
        bout = new ByteArrayOutputStream();
        DeliveryUtil.readWrite(pBody, bout);
        bout.flush();
        bout.close();
        StreamDataSource src = new StreamDataSource(bout.toByteArray(),pContentType);
        addAttachment(src, pFileName, pContentType, pMimeBody, pPos, pDisposition);
        bout = null;
      }
      catch (Exception e)
      {
        throw new DeliveryException(e);
      }
      finally
      {
        bout = null;
      }
    }


  /**
   * Adds a file to the HTML page.
   *
   * @param pFileName Name of the file as it will appear in the attachment
   * @param pContentType MIME type of the file (e.g. image/jpg)
   * @return always null
   * @throws DeliveryException reports any error encountered while adding the attachment
   * @see #closeOutputStream()
   */
    public OutputStream addAttachment(final String pFileName,
                                      final String pContentType)
    throws DeliveryException
    {
        return null;
    }

  /**
   * Adds a file to the HTML page.
   *
   * @param pFileName Name of the file as it will appear in the attachment
   * @param pContentType MIME type of the file (e.g. image/jpg)
   * @param pMimeBody MIME body part into which the document will be added
   * @param pIndex position into which the document will be added
   *
   * @return always null
   * @throws DeliveryException reports any error encountered while adding the attachment
   * @see #closeOutputStream()
   */
  public OutputStream addAttachment(final String pFileName,
                                    final String pContentType,
                                    final MimeBodyPart pMimeBody,
                                    final int pIndex)
    throws DeliveryException
  {
    return null;
  }


  void addAttachment(final String pSourceFileName,
                     final String pFileName,
                     final String pContentType,
                     final MimeBodyPart pMimeBody,
                     final int pPos,
                     final String pDisposition)
    throws DeliveryException
  {
      FileDataSource src = new FileDataSource(pSourceFileName);

      if( pFileName != null )
      {
        MimetypesFileTypeMap typeMap = new MimetypesFileTypeMap();
        typeMap.addMimeTypes(pContentType + " " + pFileName.substring(pFileName.lastIndexOf('.')+1));
        src.setFileTypeMap(typeMap);
      }

      addAttachment( src, pFileName, pContentType, pMimeBody, pPos, pDisposition);
    }


    void addAttachment(final DataSource pContent,
                     final String pFileName,
                     final String pContentType,
                     final MimeBodyPart pMimeBody,
                     final int pIndex,
                     final String pDisposition)
    throws DeliveryException
  {
      DeliveryUtil.log(this, "addAttachment(): Adding an attachment ..."+
            "[filename]=[" + pFileName + "], " +
            "[content-type]=[" + pContentType + "], " +
            "[index]=[" + pIndex + "], " +
            "[disposition]=[" + pDisposition + "]", 1, mProps);

    try
    {
        pMimeBody.setDataHandler(new DataHandler(pContent));
        if(pDisposition != null)
        {
            pMimeBody.setHeader("Content-Disposition", pDisposition);
        }

        /*
         * The file name is encoded with the charset and character
         * encoding taken from the properties.
         */
        try 
        {
            String charset = null;
            if(mProps == null)
                charset = "UTF-8";  // Set UTF-8 as default
            else if(mProps.get("SMTP_CHARSET:String") != null && 
                        DeliveryUtil.isEncodingAvailable((String)mProps.get("SMTP_CHARSET:String")))
                charset = (String)mProps.get("SMTP_CHARSET:String");
            else if(mProps.get("SMTP_CHARACTER_ENCODING:String") != null && 
                    DeliveryUtil.isEncodingAvailable((String)mProps.get("SMTP_CHARACTER_ENCODING:String")))
                charset = (String)mProps.get("SMTP_CHARACTER_ENCODING:String");
            else
                charset = "UTF-8";  // Set UTF-8 as default

            DeliveryUtil.log(this, "addAttachment(): Character set for MIME headers : " + charset, 
                    1, mProps);
                  
            String enc = null;
            if(mProps == null || mProps.get("SMTP_ENCODING:String") == null)
                enc = "B";  // Set "B" (Base 64 encoding) as default
            else 
                enc = (String)mProps.get("SMTP_ENCODING:String");
          
            DeliveryUtil.log(this, "addAttachment(): Character encoding for MIME headers : " + enc, 
                    1, mProps);

            if( pFileName != null )
                pMimeBody.setFileName(MimeUtility.encodeText(pFileName, charset, enc));

            if(pDisposition == null)
            {
                pMimeBody.removeHeader("Content-Disposition");
            }
        } 
        catch (UnsupportedEncodingException ex)
        {
            DeliveryUtil.log(this, "addAttachment(): Invalid encoding name specified for the filename. Use default. ",  
                    1, mProps);        
            if( pFileName != null )
                pMimeBody.setFileName(pFileName);
        }
        
      if (pIndex == -1)
        addBodyPart(pMimeBody);
      else
        addBodyPart(pMimeBody, pIndex);
    }
    catch (Exception e)
    {
      throw new DeliveryException(e);
    }
    DeliveryUtil.log(this, "addAttachment(): Exiting addAttachment()", 1, mProps);
  }


  /**
   * Closes the underlying output streams
   *
   * @throws IOException
   */
  protected void closeOutputStream() throws IOException
  {
    if (mOut != null)
    {
      mOut.flush();
      mOut.close();
    }

    mOut = null;
  }
}
