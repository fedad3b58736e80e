/*
 * Holds one SVG text run and writes it to a PDFGenerator in draw. The run carries position, font,
 * a raw colour operator string, rotation, an optional transform command, render mode, style bits,
 * horizontal scaling and a decoration line style. draw emits the transform, opacity state and
 * colour, then imitates bold and italic on TrueType fonts that lack those faces. It then positions
 * and draws the text and restores the scaling and skew. If a line style is set, it draws an
 * underline, overline or strike line from font metrics, rotated by the text angle. setStyle only
 * upgrades normal mode, so the order of calls to setMode, setOutline and setStyle decides the
 * final mode.
 */
package oracle.xdo.svg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.generator.pdf.PDFGenerator;

/**
 * The PDFTextString is the draw string for a SVG text object.
 *
 */

public class PDFTextString extends PDFCommandString
{
  /**
   * These values are written directly as the operand of the PDF Tr operator: 0 fills, 1 strokes, 2
   * fills and strokes.
   */
  public static final int MODE_NORMAL    = 0;       // normal mode
  public static final int MODE_OUTLINE   = 1;  // outlined mode: <text style="stroke:black"/>
  public static final int MODE_PSEUDOBOLD = 2;  // pseudo-bold: <text style='font-weight:bold'/>

  /**
   * In draw, any value other than NONE, OVERLINE or LINETHROUGH takes the underline offset.
   */
  public static final int LINESTYLE_NONE = -1;
  public static final int LINSTYLE_UNDERLINE = 1;
  public static final int LINSTYLE_OVERLINE = 2;
  public static final int LINESTYLE_LINETHROUGH = 3;

  protected double _x;
  protected double _y;
  protected Font _font;
  protected String _text;
  /**
   * Bit 1 marks bold and bit 2 marks italic, as tested in setStyle and draw.
   */
  protected int _style= 0;
  /**
   * Appended to the stream as raw operators; pseudo-bold reuses it with "rg" rewritten to "RG".
   */
  protected String _colorString;
  /**
   * Used both by setTextPosition and by AffineTransform.getRotateInstance, which takes radians.
   */
  protected double _angle = 0;
  /**
   * Emitted before the text and again before any decoration line.
   */
  protected String _transformCmd;
  protected int _mode = 0;
  protected float _hScaling=1.0F;
  protected double _textWidth = 0;
  private int   _lineStyle   = LINESTYLE_NONE;

  /**
   * Create Text Draw String
   *
   * @param text
   * @param x
   * @param y
   * @param font
   * @param colorString
   */
  public PDFTextString(String text,
                       double x,
                       double y,
                       Font font,
                       String colorString)
  {
    this(text, x, y, font, colorString, 0);
  }

  public PDFTextString(String text,
                       double x,
                       double y,
                       Font font,
                       String colorString,
                       double ang)
  {
  	super(2);

    setText(text);
    setX(x);
    setY(y);
    setFont(font);
    setColorString(colorString);
    setAngle(ang);
  }

  public void setTransform(String cmd)
  {
    _transformCmd = cmd;
  }

  public String getTransform()
  {
    return _transformCmd;
  }

  public void setText(String text)
  {
    _text = text;
  }

  public void setX(double x)
  {
    _x = x;
  }

  public void setY(double y)
  {
    _y = y;
  }

  public void setFont(Font f)
  {
    _font = f;
  }

  public void setColorString(String cs)
  {
    _colorString = cs;
  }

  public void setAngle(double ang)
  {
    _angle = ang;
  }

  public void setMode(int mode)
  {
    _mode = mode;
  }

  public void setOutline(boolean ol)
  {
    // Can only switch outline on; passing false keeps the current mode rather than clearing it.
    _mode = ol ? 1: _mode;
  }

  public void setHScaling(float s)
  {
    _hScaling = s;
  }

  public void setStyle(int style)
  {
    // The bold style bit switches normal mode to pseudo-bold.
    _style = style;
    // Upgrades only from normal mode, so an earlier outline setting wins. Style 3 (bold and
    // italic) on mode 0 gives mode 2, and a later setMode call overrides it.
    if( ((_style & 1)>0)  &&  (_mode == 0) )
      _mode = MODE_PSEUDOBOLD;
  }

  public void setLineStyle(int linestyle)
  {
    _lineStyle = linestyle;
  }

  public double getX()
  {
    return _x;
  }

  public double getY()
  {
    return _y;
  }

  public Font getFont()
  {
    return _font;
  }

  public String getText()
  {
    return _text;
  }

  public String getColorString()
  {
    return _colorString;
  }

  public double getAngle()
  {
    return _angle;
  }

  public int getMode()
  {
    return _mode;
  }

  public boolean isOutline()
  {
    return (_mode == MODE_OUTLINE);
  }

  public float getHScaling()
  {
    return _hScaling;
  }

  public int getStyle()
  {
    return _style;
  }

  public int getLineStyle()
  {
    return _lineStyle;
  }

  /**
   * returns the current Text string
   */
  @Override
  public String toString()
  {
  	return _text;
  }

  public void draw(PDFGenerator gen)
  {
    // Now flush the current sections into the stream and write the text.
    PDFTextString text = this;
    gen.setMode(0);
    String transform = text.getTransform();
    if(transform != null)
    {
      gen.appendStream(transform);
    }
    // Opacity state is added only when fill or stroke opacity is below 1.
    if((text.getStrokeOpacity() < 1.0f) || (text.getFillOpacity() < 1.0f))
    {
      gen.appendStream(gen.createGraphState(text.getFillOpacity(), text.getStrokeOpacity()));
    }
    gen.appendStream(text.getColorString());
    Font font = text.getFont();
    // Font type 1 is treated as TrueType, and the bold and italic checks below cast to
    // TrueTypeFont only after this check passes.
    boolean isTrueType = (font.getBaseFont().getFontType() == 1);
    int mode = text.getMode();
    if(mode == MODE_PSEUDOBOLD)
    {
      // Text is not real bold and need to be pseudo bolded
      // TrueType Only
      if(isTrueType && !((TrueTypeFont)font.getBaseFont()).isBoldFont() )
      { // Replace the 'rg' with a 'RG' to set the same colour
        // as Stroke colour.
        String cs = text.getColorString();
        // Every "rg" becomes "RG", so the stroke colour matches the fill and mode 2 thickens
        // glyphs in one colour; for example "0 0 1 rg" becomes "0 0 1 RG".
        cs = cs.replace("rg", "RG");
        gen.appendStream(cs);
      }
      else
      {
        // Real bold faces and non-TrueType fonts are drawn with plain fill; only the local copy
        // changes, not _mode.
        mode = MODE_NORMAL;
      }
    }
    if(((text.getStyle() & 2) >0)
       && isTrueType && !((TrueTypeFont)font.getBaseFont()).isItalicFont() )
    {
      // A skew of 0.3 imitates italic, and it is reset to 0 after drawing whether or not it was
      // set.
      gen.setTextSkewing(0.3f);
    }

    gen.setFont(font);

    // The generator's scaling is saved so this run's scaling does not leak into later text.
    float backupScaling = gen.getTextHScaling();
    gen.setTextHScaling(text.getHScaling());

    gen.setTextPosition((float)text.getX(), (float)text.getY(), (float)text.getAngle());
    gen.resetCurPDFFont();  // Force the font to be selected again
    gen.appendStream(mode + " Tr"); // render mode: 0 fill, 1 outline, 2 fill and stroke
    gen.drawText(text.getText());
    gen.setTextHScaling(backupScaling); // recover back total scaling setting
    gen.setTextSkewing(0f);
    gen.setMode(1);
    int linestyle = text.getLineStyle();
    if(linestyle != LINESTYLE_NONE)
    {
      float x = (float)text.getX();
      float y = (float)text.getY();
      if(transform != null)
      {
        gen.appendStream(transform);
      }
      // Metrics for this exact text give its width and the vertical offsets of the decoration
      // line.
      FontMetrics metrics = font.getMetrics(text.getText());
      float h = 0;
      switch(linestyle)
      {
        case LINSTYLE_OVERLINE:
          h = -metrics.mAscent;
          break;
        case LINESTYLE_LINETHROUGH:
          // The strike line sits midway between -ascent and descent; ascent 8 and descent 2 give h
          // = -3.
          h = (metrics.mDescent - metrics.mAscent)/2.0f;
          break;
        default:
          // Underline and any other value that is not NONE use the font's underline offset.
          h = metrics.mUnderlineOffset;

      }
      float w = metrics.mWidth;

      // The line is built horizontally at offset h, rotated about the origin by the angle, then
      // shifted to the text position. At 90 degrees with w = 10 and h = 2, (0,2) becomes (-2,0)
      // and (10,2) becomes (-2,10).
      Point2D start = new Point2D.Float(0, h);
      Point2D end = new Point2D.Float(w, h);
      AffineTransform at = AffineTransform.getRotateInstance(text.getAngle());
      at.transform(start, start);
      at.transform(end, end);

      gen.drawLine(x + (float)start.getX(), y + (float)start.getY(),
                   x + (float)end.getX(), y + (float)end.getY());
    }

  }

}
