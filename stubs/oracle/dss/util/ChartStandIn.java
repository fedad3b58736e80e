/*
 * STAND-IN for the outside chart renderer (oracle.dss graph and gauge). It does not draw charts: it
 * checks that the chart XML is well-formed and writes an image of the requested size showing the
 * XML's title text, as PNG, as SVG or as a one-frame SWF of that size. The common part of
 * oracle.dss.graph.CommonGraph and oracle.dss.gauge.CommonGauge.
 */
package oracle.dss.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class ChartStandIn {

  private Vector mHandlers = new Vector();
  private String mTitle = "";
  private Locale mLocale = Locale.getDefault();
  private Dimension mSize = new Dimension(400, 300);
  private int mVisualEffects;

  public String getVersion() {
    return "chart renderer stand-in 1.0";
  }

  public void addErrorHandler(ErrorHandler handler) {
    mHandlers.addElement(handler);
  }

  /**
   * Reads the chart XML: it must be well-formed. The first element named Title gives the title
   * text (its text attribute, else its content).
   */
  public void setXML(String xml, int dataview) throws Exception {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(null);
      Document doc = b.parse(new InputSource(new StringReader(xml)));
      NodeList all = doc.getElementsByTagName("*");
      mTitle = "";
      for (int i = 0; i < all.getLength(); i++) {
        Element e = (Element)all.item(i);
        if ("Title".equalsIgnoreCase(e.getTagName())) {
          mTitle = e.hasAttribute("text") ? e.getAttribute("text") : e.getTextContent().trim();
          break;
        }
      }
    } catch (Exception e) {
      for (int i = 0; i < mHandlers.size(); i++) {
        ((ErrorHandler)mHandlers.elementAt(i)).error(e);
      }
      throw e;
    }
  }

  public void setLocale(Locale locale) {
    mLocale = locale;
  }

  public void setImageSize(Dimension dim) {
    mSize = dim;
  }

  public void setVisualEffects(int value) {
    mVisualEffects = value;
  }

  /**
   * Writes the image as PNG.
   */
  protected void writePNG(OutputStream out) throws IOException {
    BufferedImage img = new BufferedImage(mSize.width, mSize.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, mSize.height, new Color(0xDD, 0xDD, 0xDD)));
    g.fillRect(0, 0, mSize.width, mSize.height);
    g.setColor(Color.GRAY);
    g.drawRect(0, 0, mSize.width - 1, mSize.height - 1);
    g.setColor(Color.BLACK);
    g.setFont(g.getFont().deriveFont(14f));
    FontMetrics fm = g.getFontMetrics();
    g.drawString(mTitle, (mSize.width - fm.stringWidth(mTitle)) / 2, 24);
    g.dispose();
    ImageIO.write(img, "png", out);
  }

  /**
   * Writes the same image as SVG text in the encoding, with an XML declaration and a DOCTYPE.
   */
  protected void writeSVG(OutputStream out, String enc) throws IOException {
    String t = mTitle.replace("&", "&amp;").replace("<", "&lt;");
    String svg = "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n"
      + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "
      + "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
      + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + mSize.width
      + "\" height=\"" + mSize.height + "\">\n"
      + "<defs><linearGradient id=\"bg\" x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\">"
      + "<stop offset=\"0\" stop-color=\"#FFFFFF\"/><stop offset=\"1\" stop-color=\"#DDDDDD\"/>"
      + "</linearGradient></defs>\n"
      + "<rect x=\"0.5\" y=\"0.5\" width=\"" + (mSize.width - 1) + "\" height=\""
      + (mSize.height - 1) + "\" fill=\"url(#bg)\" stroke=\"#808080\"/>\n"
      + "<text x=\"" + (mSize.width / 2) + "\" y=\"24\" text-anchor=\"middle\" "
      + "font-family=\"Dialog\" font-size=\"14\">" + t + "</text>\n"
      + "</svg>\n";
    out.write(svg.getBytes(enc));
  }

  /**
   * Writes an uncompressed SWF of one empty white frame of the image size.
   */
  protected void writeSWF(OutputStream out) throws IOException {
    int w = mSize.width * 20, h = mSize.height * 20;
    int nbits = Math.max(Integer.toBinaryString(Math.max(w, h)).length(), 1) + 1;
    long bits = 0;
    int count = 0;
    ByteArrayOutputStream rect = new ByteArrayOutputStream();
    int[] fields = {nbits, 0, w, 0, h};
    for (int i = 0; i < fields.length; i++) {
      int n = (i == 0) ? 5 : nbits;
      bits = (bits << n) | fields[i];
      count += n;
      while (count >= 8) {
        rect.write((int)(bits >> (count - 8)) & 0xFF);
        count -= 8;
      }
    }
    if (count > 0) {
      rect.write((int)(bits << (8 - count)) & 0xFF);
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(rect.toByteArray());
    body.write(new byte[] {0, 12, 1, 0});                  // 12 frames a second, 1 frame
    body.write(new byte[] {(byte)0x43, 0x02, (byte)0xFF, (byte)0xFF, (byte)0xFF}); // background
    body.write(new byte[] {0x40, 0x00, 0x00, 0x00});      // ShowFrame, End
    int len = 8 + body.size();
    out.write(new byte[] {'F', 'W', 'S', 8, (byte)len, (byte)(len >> 8), (byte)(len >> 16),
                          (byte)(len >> 24)});
    body.writeTo(out);
  }
}
