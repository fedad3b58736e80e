package oracle.xdo.common.pdf.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Embeds files into the pages of a PDF document: a Flash (SWF) movie becomes a rich media
 * annotation at the given rectangle of its page, with the movie as an embedded file that plays when
 * the page opens. Viewers without Flash show the annotation's appearance, a grey box.
 */
public class PDFFileAttacher
{
  private String mInPdf;
  private String mOutPdf;
  /** One entry per addFlash: {byte[] swf, float[] rect, Integer page}. */
  private Vector mFlashes = new Vector();

  /**
   * @param inPdf  the PDF to read
   * @param outPdf the PDF to write, with the files attached
   */
  public PDFFileAttacher(String inPdf, String outPdf)
  {
    mInPdf = inPdf;
    mOutPdf = outPdf;
  }

  /**
   * Adds a Flash movie to a page.
   *
   * @param swf  the movie; it is read at once
   * @param rect two opposite corners x1, y1, x2, y2 in points from the lower left of the page,
   *             in any order
   * @param page the page number, from 1
   */
  public void addFlash(InputStream swf, float[] rect, int page) throws IOException
  {
    mFlashes.addElement(new Object[] {swf.readAllBytes(), rect, Integer.valueOf(page)});
  }

  /**
   * Reads the input PDF, attaches the files and writes the output PDF.
   */
  public void process() throws IOException
  {
    try (PDDocument doc = Loader.loadPDF(new File(mInPdf)))
    {
      for (int i = 0; i < mFlashes.size(); i++)
      {
        Object[] f = (Object[]) mFlashes.elementAt(i);
        float[] r = (float[]) f[1];
        PDRectangle rect = new PDRectangle(Math.min(r[0], r[2]), Math.min(r[1], r[3]),
                                           Math.abs(r[2] - r[0]), Math.abs(r[3] - r[1]));
        PDPage page = doc.getPage(((Integer) f[2]).intValue() - 1);
        page.getAnnotations().add(createFlashAnnotation(doc, (byte[]) f[0], "xdo" + i + ".swf", rect));
      }
      // rich media annotations are an extension (level 3) of PDF 1.7
      COSDictionary adbe = new COSDictionary();
      adbe.setName(COSName.getPDFName("BaseVersion"), "1.7");
      adbe.setInt(COSName.getPDFName("ExtensionLevel"), 3);
      COSDictionary ext = new COSDictionary();
      ext.setItem(COSName.getPDFName("ADBE"), adbe);
      doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Extensions"), ext);
      doc.setVersion(1.7f);
      doc.save(new File(mOutPdf));
    }
  }

  private static PDAnnotation createFlashAnnotation(PDDocument doc, byte[] swf, String name,
                                                    PDRectangle rect) throws IOException
  {
    PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(swf));
    ef.setSubtype("application/x-shockwave-flash");
    ef.setSize(swf.length);
    PDComplexFileSpecification fs = new PDComplexFileSpecification();
    fs.setFile(name);
    fs.setFileUnicode(name);
    fs.setEmbeddedFile(ef);

    COSArray names = new COSArray();
    names.add(new COSString(name));
    names.add(fs);
    COSDictionary assets = new COSDictionary();
    assets.setItem(COSName.NAMES, names);

    COSDictionary instance = new COSDictionary();
    instance.setItem(COSName.TYPE, COSName.getPDFName("RichMediaInstance"));
    instance.setItem(COSName.SUBTYPE, COSName.getPDFName("Flash"));
    instance.setItem(COSName.getPDFName("Asset"), fs);
    COSArray instances = new COSArray();
    instances.add(instance);
    COSDictionary config = new COSDictionary();
    config.setItem(COSName.TYPE, COSName.getPDFName("RichMediaConfiguration"));
    config.setItem(COSName.SUBTYPE, COSName.getPDFName("Flash"));
    config.setItem(COSName.getPDFName("Instances"), instances);
    COSArray configs = new COSArray();
    configs.add(config);

    COSDictionary content = new COSDictionary();
    content.setItem(COSName.getPDFName("Assets"), assets);
    content.setItem(COSName.getPDFName("Configurations"), configs);
    COSDictionary activation = new COSDictionary();
    activation.setItem(COSName.getPDFName("Condition"), COSName.getPDFName("PO"));  // page open
    COSDictionary settings = new COSDictionary();
    settings.setItem(COSName.getPDFName("Activation"), activation);

    COSDictionary dict = new COSDictionary();
    dict.setItem(COSName.TYPE, COSName.ANNOT);
    dict.setItem(COSName.SUBTYPE, COSName.getPDFName("RichMedia"));
    dict.setItem(COSName.getPDFName("RichMediaContent"), content);
    dict.setItem(COSName.getPDFName("RichMediaSettings"), settings);
    dict.setItem(COSName.F, COSInteger.get(4));                                     // print
    PDAnnotation annot = PDAnnotation.createAnnotation(dict);
    annot.setRectangle(rect);

    PDAppearanceStream ap = new PDAppearanceStream(doc);
    ap.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
    ap.setResources(new PDResources());
    try (PDPageContentStream cs = new PDPageContentStream(doc, ap))
    {
      cs.setNonStrokingColor(0.9f, 0.9f, 0.9f);
      cs.setStrokingColor(0.5f, 0.5f, 0.5f);
      cs.addRect(0.5f, 0.5f, rect.getWidth() - 1, rect.getHeight() - 1);
      cs.fillAndStroke();
      cs.beginText();
      cs.setNonStrokingColor(0.3f, 0.3f, 0.3f);
      cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
      cs.newLineAtOffset(6, rect.getHeight() - 16);
      cs.showText("Flash: " + name);
      cs.endText();
    }
    PDAppearanceDictionary apd = new PDAppearanceDictionary();
    apd.setNormalAppearance(ap);
    annot.setAppearance(apd);
    return annot;
  }
}
