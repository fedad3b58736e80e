/*
 * Renders an Image chunk as an HTML img tag on the shared TmpWriter. render chooses printImage50
 * when mFoImageHandlingVer is "5.0" and printImage otherwise. If the image has no URI, both paths
 * write its bytes to a temp file under mProps.mImageDir through createImageFile and use the
 * returned URI. The src and alt values pass through escapeAttribute before printing. printImage
 * also works out the size from the decoded image when a destination size is missing, and adds
 * border and vertical-align styles.
 */
package oracle.xdo.flowgenerator.html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.common.TmpWriter;

public class ImageRender extends Render
{
    public static final String RCS_ID = "$Header$";

    public ImageRender(TmpWriter out, HTMLGenProps props, String locale)
    {
        mOut    = out;
        mProps  = props;
        mLocale = locale;
    }

    /**
     * Replaces the characters that could close or break a quoted attribute, so a"b&c becomes
     * a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the public URI of the written file, or null when creating or writing it throws
     * IOException.
     */
    private String createImageFile(Image image, String dir, String baseUri)
    {
        String uri = null;

        // Adds a separator so dir and the file name join correctly; an empty dir is passed on
        // unchanged.
        if (!dir.equals("") && !dir.endsWith(File.separator))
            dir += File.separator;

        String ext = "";

        // format codes: 0 = JPEG, 1 = GIF, 2 = PNG, 3 = BMP; anything else gets no extension
        switch (ImageReader.checkFormat(image.getData()))
        {
            case 0:
                ext = ".jpg";
                break;
            case 1:
                ext = ".gif";
                break;
            case 2:
                ext = ".png";
                break;
            case 3:
                ext = ".bmp";
                break;
        }

        try
        {
            // With mACLId "42" the prefix becomes "xdoimg_42_".
            String prefix = "xdoimg";
            if (mProps.mACLId != null)
                prefix += "_" + mProps.mACLId + "_";

            File imfile = TmpFile.createTmpFile(prefix, ext, dir);
            FileOutputStream out = new FileOutputStream(imfile);
            // The finally block closes the stream even if the write fails; that IOException is
            // then caught below and the method returns null.
            try
            {
                out.write(image.getData());
            }
            finally
            {
                out.close();
            }
            // The base URI and the file name are joined with no separator, so mImageBaseUri must
            // end with its own slash.
            uri = baseUri + imfile.getName();

            Logger.log("An image file created: " + imfile.getPath(), 1);
        }
        catch (IOException e)
        {
            Logger.log("Failed to create an image file", 1);
            return null;
        }

        return uri;
    }

    /**
     * Writes each positive destination dimension on its own and leaves out any it lacks, and adds
     * no border or vertical-align style.
     */
    private void printImage50(Image image)
    {
        StringBuffer style = new StringBuffer();

        float width  = image.getDestinationWidth();
        float height = image.getDestinationHeight();

        if (width > 0) style.append("width:" + f2s(width) + "pt;");
        if (height > 0) style.append("height:" + f2s(height) + "pt;");

        String uri = image.getURI();
        // Without a URI or an image directory the method logs and returns, so no img tag is
        // printed.
        if (uri == null)
        {
            if (mProps.mImageDir == null)
            {
                Logger.log("Could not create an image. Set html-image-dir and html-image-base-uri correctly.",
                            5);
                return;
            }

            uri = createImageFile(image, mProps.mImageDir, mProps.mImageBaseUri);
            if (uri == null)
            {
                Logger.log("Could not create an image file under " + mProps.mImageDir,
                            5);
                return;
            }
        }

        print("<img src=\"" + escapeAttribute(uri) + "\"" + styleString(style));

        String alt = image.getAlt();
        if (alt != null) print(" alt=\"" + escapeAttribute(alt) + "\"");

        print(" />");
    }

    private void printImage(Image image)
    {
        StringBuffer style = new StringBuffer();

        float width  = image.getDestinationWidth();
        float height = image.getDestinationHeight();

        // The destination size is used only when both dimensions are positive; otherwise both are
        // recalculated from the decoded pixels.
        if (width > 0 && height > 0)
        {
            style.append("width:" + f2s(width) + "pt;");
            style.append("height:" + f2s(height) + "pt;");
        }
        else
        {
            // Loads from the URI when there is one, otherwise from the embedded bytes.
            ImageReader im = new ImageReader();
            boolean ret;
            if (image.getURI() != null)
                ret = im.load(image.getURI());
            else
                ret = im.load(image.getData());

            if (!ret)
            {
                Logger.log("Failed to load image", 5);
                return;
            }

            int xres = im.getXResolution();
            int yres = im.getYResolution();

            // unknown resolution: assume 96 dpi
            if (xres == -1) xres = 96;
            // A resolution of -1 means unknown, and 96 dpi is used.
            if (yres == -1) yres = 96;

            // For example, 192 pixels at 96 dpi gives 192 / 96 * 72 = 144pt.
            width  = im.getWidth()  / (float)xres * 72.0f; // inches to points
            height = im.getHeight() / (float)yres * 72.0f; // inches to points

            style.append("width:" + f2s(width) + "pt;");
            style.append("height:" + f2s(height) + "pt;");
        }

        // The border style is added before the URI is resolved, but if the URI can't be produced
        // the method returns and nothing is printed.
        renderBorder(image.getBorder(), style);

        String uri = image.getURI();
        if (uri == null)
        {
            if (mProps.mImageDir == null)
            {
                Logger.log("Could not create an image. Set html-image-dir and html-image-base-uri correctly.",
                            5);
                return;
            }

            uri = createImageFile(image, mProps.mImageDir, mProps.mImageBaseUri);
            if (uri == null)
            {
                Logger.log("Could not create an image file under " + mProps.mImageDir,
                            5);
                return;
            }
        }

        renderVerticalAlign(image.getVerticalAlign(), style);

        print("<img src=\"" + escapeAttribute(uri) + "\"" + styleString(style));

        String alt = image.getAlt();
        if (alt != null) print(" alt=\"" + escapeAttribute(alt) + "\"");

        print(" />");
    }

    /**
     * The version must match the string "5.0" exactly; any other value, including "5", takes the
     * printImage path.
     */
    public void render(Image image)
    {
        // ver 5.0
        if (mProps.mFoImageHandlingVer.equals("5.0"))
            printImage50(image);
        else
            printImage(image);
    }
}
