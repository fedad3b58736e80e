package oracle.xdo.delivery.smtp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * MHTML is a data format to combine all components of a web page into one single file.
 * This utility facilitates creation of MHTML.
 *
 */
public class MHTMLUtil
{

  /**
   * Values for the imgType argument. The byte-array overload names the file by these three, and
   * getHTML embeds with img only when the value is above 1.
   */
  public static int IMAGE_TYPE_FLASH = 1;
  public static int IMAGE_TYPE_JPG   = 2;
  public static int IMAGE_TYPE_PNG   = 3;

  /**
    * Generates MHTML embedding the given flash data
    * @param flashData
    * @param outStream
    * @throws java.lang.Throwable
    */
  public static void generateMHTML(final byte[] flashData, final OutputStream outStream) throws Throwable
  {
    // Two-argument form, which always treats the bytes as flash (type 1).
    MHTMLUtil.generateMHTML (flashData, outStream, 1);
  }

  /**
    * Generates MHTML embedding the given image data
    * @param flashData
    * @param outStream
    * @throws java.lang.Throwable
    */
  public static void generateMHTML(final byte[] flashData, final OutputStream outStream, int imgType) throws Throwable
  {
    // All headers and such in MIME format

    final Properties props = new Properties();
        // A Session needs these host properties to be created, but the message here is only
        // serialized with writeTo and never transported.
        props.put("mail.host", "anonymous.anonymous.com");
        props.put("mail.smtp.host", "anonymous.anonymous.com");

      final Session session = Session.getInstance(props, null);

     // Picks the embedded file name from the type: 1 gives the .swf name, 3 the .png name, and any
     // other value, such as 2, falls through to the .jpg name.
     String encodedFileName = null;
        if (imgType == IMAGE_TYPE_FLASH){encodedFileName = "xdoimg.swf";}
        else if (imgType == IMAGE_TYPE_PNG){encodedFileName = "xdoimg.png";}
        else {encodedFileName = "xdoimg.jpg";}

        final MimeMessage mimeMessage = new MimeMessage(session);

    // Construct the message
        StringBuffer msgBuffer = new StringBuffer();

    // This one text serves as both the From display name and the subject.
    msgBuffer.append("Created by ")
                         .append("Oracle BI Publisher 11.1.1.3.0");

    mimeMessage.setFrom(new InternetAddress("", msgBuffer.toString()));
    mimeMessage.setSubject(msgBuffer.toString());
        msgBuffer = null;

        // The HTML part
    final InternetHeaders htmlHeaders = new InternetHeaders();
    htmlHeaders.addHeader("Content-Type", "text/html");

    // The HTML bytes refer to encodedFileName, so the same name must be used in the image part
    // headers below or the page cannot resolve its content.
    final MimeBodyPart htmlPart = new MimeBodyPart(htmlHeaders, MHTMLUtil.getHTML(encodedFileName, imgType));

        // The Image part
           final MimeBodyPart imagePart = new MimeBodyPart();
        if (imgType == 1)
        {
          imagePart.addHeader("Content-Type", "image/bmp");
          imagePart.addHeader("Content-Location", "file://" + encodedFileName);
          imagePart.addHeader("Content-Disposition", "inline; filename=" + encodedFileName);
        }
        else
        {
          imagePart.addHeader("Content-Type", (imgType == IMAGE_TYPE_PNG ? "image/png" : "image/jpg") + "; name=" + encodedFileName);
          imagePart.addHeader("Content-ID", "<1>");
          imagePart.addHeader("Content-Disposition", "inline; filename=" + encodedFileName);
        }

    // For flash, the data source reports application/octet-stream regardless of the part header.
    // For images it reuses the Content-Type header just set, for example image/png;
    // name=xdoimg.png.
    final StreamDataSource ds = new StreamDataSource(flashData, imgType == IMAGE_TYPE_FLASH ? "application/octet-stream" : imagePart.getContentType());
        imagePart.setDataHandler(new DataHandler(ds));

        // Construct the nested "multipart/related" to hold the two MIME parts
    final MimeMultipart multipart = new MimeMultipart();
    // The HTML part is added first so it is the root of the related set, with the binary as its
    // companion part.
    multipart.setSubType("related");
    multipart.addBodyPart(htmlPart);
    multipart.addBodyPart(imagePart);

        // Add the root part
        mimeMessage.setContent(multipart);

        // Generate final MHTML

        mimeMessage.saveChanges();


       final BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);

        mimeMessage.writeTo(bufferedOutStream);
  }

    /**
   * Generates MHTML embedding the given flash file
   * @param file
   * @param outStream
   * @throws java.lang.Throwable
   */
    public static void generateMHTML(final File file, final OutputStream outStream) throws Throwable
    {
        // Two-argument file form, defaulting to the flash type (1).
        MHTMLUtil.generateMHTML (file, outStream, 1);
    }

  /**
   * Generates MHTML embedding the given file
   * @param file
   * @param outStream
   * @throws java.lang.Throwable
   */
    public static void generateMHTML(final File file, final OutputStream outStream, int imgType) throws Throwable
    {
    // All headers and such in MIME format

     final Properties props = new Properties();
        // Same host properties as the byte-array overload; only a Session is needed to build the
        // message.
        props.put("mail.host", "anonymous.anonymous.com");
        props.put("mail.smtp.host", "anonymous.anonymous.com");

        final Session session = Session.getInstance(props, null);


        // Escape file name
        final String encodedFileName = MimeUtility.encodeText(file.getName());

        final MimeMessage mimeMessage = new MimeMessage(session);

        // Construct the message
    StringBuffer msgBuffer = new StringBuffer();

    msgBuffer.append("Created by ")
                         .append("Oracle BI Publisher 11.1.1.3.0");


        // The text built above becomes both sender display name and subject, as in the byte-array
        // overload.
        mimeMessage.setFrom(new InternetAddress("", msgBuffer.toString()));
        mimeMessage.setSubject(msgBuffer.toString());
    msgBuffer = null;

        // The HTML part
    final InternetHeaders htmlHeaders = new InternetHeaders();
        htmlHeaders.addHeader("Content-Type", "text/html");
       // The MIME-encoded file name is passed in, so the HTML's references match the part headers
       // set below.
       final  MimeBodyPart htmlPart = new MimeBodyPart(htmlHeaders, MHTMLUtil.getHTML(encodedFileName, imgType));

        // The Image part
       final  MimeBodyPart imagePart = new MimeBodyPart();
        if (imgType == 1)
        {
          imagePart.addHeader("Content-Type", "application/octet-stream");
          imagePart.addHeader("Content-Location", "file://" + encodedFileName);
          // MimeUtility.quote with the MIME delimiter set wraps the name in double quotes only
          // when it holds whitespace or MIME special characters. So my chart.swf becomes "my
          // chart.swf", while chart.swf stays bare.
          imagePart.addHeader("Content-Disposition", "inline; filename=" + MimeUtility.quote(encodedFileName, HeaderTokenizer.MIME));
        }
        else
        {
          imagePart.addHeader("Content-Type", "image/jpg; name=" + MimeUtility.quote(encodedFileName, HeaderTokenizer.MIME));
          imagePart.addHeader("Content-ID", "<1>");
          imagePart.addHeader("Content-Disposition", "inline; filename=" + MimeUtility.quote(encodedFileName, HeaderTokenizer.MIME));
        }
    // FileDataSource opens the file only when the part content is read, which happens during
    // writeTo. The file must therefore still exist at that point.
    final FileDataSource fds = new FileDataSource(file);
        imagePart.setDataHandler(new DataHandler(fds));

        // Construct the nested "multipart/related" to hold the two MIME parts
    final MimeMultipart multipart = new MimeMultipart();
    multipart.setSubType("related");
    multipart.addBodyPart(htmlPart);
    multipart.addBodyPart(imagePart);

        // Add the root part
        mimeMessage.setContent(multipart);

        // Generate final MHTML

        mimeMessage.saveChanges();


    final  BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);

        mimeMessage.writeTo(bufferedOutStream);
   }


  /**
   * Builds the fixed HTML page and returns it as UTF-8 bytes, matching the charset declared in its
   * meta tag.
   */
  private static byte[] getHTML(final String fileNameEmbedded, int imgType) throws Throwable
  {
    final StringBuffer buffer = new StringBuffer();

    buffer.append("<html>");
    buffer.append("<head>");
    buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
    buffer.append("</head>");
    buffer.append("<body>");
        // Types 2 and 3 get a plain img pointing at cid:1. Type 1 and any value of 1 or below get
        // the flash object markup.
        if (imgType > 1){buffer.append("<img src=\"cid:1\" />");}
        else
        {
          buffer.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" ");
          buffer.append("id=\"").append(fileNameEmbedded).append("\" width=\"100%\" height=\"100%\" ");
          buffer.append("codebase=\"http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab\">");
          buffer.append("<param name=\"movie\" value=\"file://").append(fileNameEmbedded).append("\" />");
          buffer.append("<param name=\"quality\" value=\"high\" />");
          buffer.append("<param name=\"bgcolor\" value=\"#ffffff\" />");
          buffer.append("<param name=\"allowScriptAccess\" value=\"never\" />");
          buffer.append("<embed src=\"file://").append(fileNameEmbedded).append("\" quality=\"high\" bgcolor=\"#ffffff\" ");
          buffer.append("width=\"100%\" height=\"100%\" name=\"").append(fileNameEmbedded).append("\" align=\"middle\" ");
          buffer.append("play=\"true\" loop=\"false\" quality=\"high\" ");
          buffer.append("allowScriptAccess=\"never\" type=\"application/x-shockwave-flash\" ");
          buffer.append("pluginspage=\"http://www.adobe.com/go/getflashplayer\">");
          buffer.append("</embed>");
          buffer.append("</object>");
        }
    buffer.append("</body>");
    buffer.append("</html>");

    // Copying the encoded bytes through a ByteArrayOutputStream yields the same bytes that
    // getBytes returned.
    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    outStream.write(buffer.toString().getBytes("UTF-8"));

    return outStream.toByteArray();
  }

  /**
   * Reads a whole flash file into memory in 10 KB chunks, until read returns -1. It then runs the
   * byte-array overload with the default flash type and closes the output stream.
   */
  private static void test_3() throws Throwable
  {
    final String workdir = "D:/shared/mhtml/09272007/";
    final String flash = workdir + "dashboardResult.swf";
    final String out = workdir + "out_3.mhtml";


    final FileInputStream fIn = new FileInputStream(flash);
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    final byte[] buffer = new byte[10*1024];
    int length = 0;

    while((length = fIn.read(buffer)) != -1){
      baos.write(buffer, 0, length);
    }
    fIn.close();

    final FileOutputStream outStream = new FileOutputStream(out);

    generateMHTML(baos.toByteArray(), outStream);

    outStream.close();
  }

  /**
   * Runs the file overload with type 2, so the part is labeled image/jpg and the HTML uses cid:1.
   */
  private static void test_2() throws Throwable
  {
    final String workdir = "D:/shared/mhtml/09272007/";
    final String flash = workdir + "xdoimg.png";
    final String out = workdir + "out_2.mhtml";

    final FileOutputStream outStream = new FileOutputStream(out);

    MHTMLUtil.generateMHTML(new File(flash), outStream, 2);

    outStream.close();
  }

  /**
   * Runs the two-argument file overload, which uses the flash type 1 markup and headers.
   */
  private static void test_1() throws Throwable
  {
    final String workdir = "D:/shared/mhtml/09272007/";
    final String flash = workdir + "ColumnChartResult.swf";
    final String out = workdir + "out_1.mhtml";

    final FileOutputStream outStream = new FileOutputStream(out);

    MHTMLUtil.generateMHTML(new File(flash), outStream);

    outStream.close();
  }
}
