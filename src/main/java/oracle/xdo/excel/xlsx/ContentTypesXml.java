/*
 * Collects the parts and file extensions of an Office Open XML package and writes them out as the
 * "[Content_Types].xml" zip entry. Extensions and their MIME types sit at matching indexes of two
 * parallel vectors. Parts are kept in the order they were added. outputTo writes every Default
 * line before any Override line, and closes the entry it opened.
 */
package oracle.xdo.excel.xlsx;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.parts.Part;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The "[Content_Types].xml" entry: a default type per file extension and an override per part.
 */
public class ContentTypesXml
{
  private Vector mParts = new Vector();
  /**
   * Index i of mExtensions belongs to index i of mMimeTypes, so both vectors must grow together.
   */
  private Vector mExtensions = new Vector();
  private Vector mMimeTypes = new Vector();

  public ContentTypesXml()
  {
    // Registered first, these come first in the output, and a later call for "rels" or "xml"
    // cannot change their type.
    addExtension("rels", "application/vnd.openxmlformats-package.relationships+xml");
    addExtension("xml", "application/xml");
  }

  public void addPart(Part part)
  {
    mParts.addElement(part);
  }

  /**
   * An extension already listed is not added again.
   */
  public void addExtension(String ext, String mimeType)
  {
    // Only the extension is compared, so a second call with a different MIME type is ignored.
    if (mExtensions.contains(ext))
      return;
    mExtensions.addElement(ext);
    mMimeTypes.addElement(mimeType);
  }

  public int getNumberOfParts()
  {
    return mParts.size();
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry("[Content_Types].xml"));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
    for (int i = 0; i < mExtensions.size(); i++)
    {
      out.println("<Default Extension=\"" + XMLEscape.escape((String) mExtensions.elementAt(i))
                  + "\" ContentType=\"" + XMLEscape.escape((String) mMimeTypes.elementAt(i)) + "\"/>");
    }
    for (int i = 0; i < mParts.size(); i++)
    {
      Part p = (Part) mParts.elementAt(i);
      out.println("<Override PartName=\"" + XMLEscape.escape(p.getPartName())
                  + "\" ContentType=\"" + p.getContentType() + "\"/>");
    }
    out.println("</Types>");
    out.closeEntry();
  }
}
