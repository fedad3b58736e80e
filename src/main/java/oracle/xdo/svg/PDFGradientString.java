/*
 * Holds the settings of one SVG gradient and, in draw, turns them into PDF objects registered on a
 * PDFGenerator. These settings are the type, the name, the two colours, the end points, the radii
 * and the extend flags. For the axial and radial types, draw builds an exponential interpolation
 * function between the first three components of the two colours. It wraps that function in an
 * axial or radial shading, registers both under fresh object numbers and adds the shading to the
 * page resources under the gradient's name. When the inherited start and end opacities differ on
 * an axial gradient, draw also registers a soft mask and an ExtGState with the same name; for a
 * radial gradient it only writes a log message. draw reads the fields as they are at call time, so
 * all setters must run before it.
 */
package oracle.xdo.svg;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.pdf.PDFAxialShading;
import oracle.xdo.generator.pdf.PDFExpInterpolationFunction;
import oracle.xdo.generator.pdf.PDFExtGState;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.generator.pdf.PDFRadialShading;
import oracle.xdo.generator.pdf.PDFSoftMask;
import oracle.xdo.svg.obj.Color;

/**
 * The PDFGradientString class represent the gradient in SVG
 *
 */
public class PDFGradientString extends PDFCommandString
{
  /**
   * Chooses the branch in draw: only GRADIENT_TYPE_AXIAL (2) and GRADIENT_TYPE_RADIAL (3) produce
   * output, and any other value makes draw emit nothing.
   */
  private int           _gradientType;               // gradient type: Axial or Radial
  /**
   * Resource key for the shading and, when opacities differ on an axial gradient, for the
   * ExtGState as well.
   */
  private String        _name;                       // name
  /**
   * Passed as the shading's two-element extend array, start flag first and end flag second.
   */
  private boolean       _startExtend = false;
  private boolean       _endExtend = false;
  /**
   * Defaults used when setPatternColors is never called; only the first three entries of each
   * colour's array reach the PDF function.
   */
  private Color         _startColor = new Color("black");            // start point color
  private Color         _endColor = new Color("white");              // end point color
  /**
   * Default geometry is an axial line from (0,0) to (1,0). In radial use, (x1,y1,r1) is the start
   * circle and (x2,y2,r2) is the end circle.
   */
  private double        _x1 = 0.0;
  private double        _x2 = 1.0;
  private double        _y1 = 0.0;
  private double        _y2 = 0.0;
  private double        _r1 = 0.0;
  private double        _r2 = 0.5;
  public static final int  GRADIENT_TYPE_AXIAL=2;
  public static final int  GRADIENT_TYPE_RADIAL=3;
  /**
   * constructor
   * @param name
   * @param t
   */
  public PDFGradientString(String name, int t)
  {
    super(5);
    _name = name;
    _gradientType = t;
  }
  /**
   * constructor
   * @param name
   * @param t
   * @param start
   * @param end
   */
  public PDFGradientString(String name, int t, boolean start, boolean end)
  {
    // Runs after the two-argument constructor, so these flags replace the false defaults.
    this(name, t);
    _startExtend = start;
    _endExtend = end;
  }
  /**
   * set color
   * @param sc
   * @param ec
   */
  public void setPatternColors(Color sc, Color ec)
  {
    // No null check is made here; draw calls getColorAsArray on both colours, so a null would only
    // fail when drawing.
    _startColor = sc;
    _endColor = ec;
  }
  /**
   * set coordinates
   * @param x1
   * @param x2
   * @param y1
   * @param y2
   */
  public void setCoordinates(double x1, double x2, double y1, double y2)
  {
    // Arguments come in the order x1, x2, y1, y2 rather than as point pairs; passing (x1, y1, x2,
    // y2) would swap x2 and y1.
    _x1 = x1;
    _x2 = x2;
    _y1 = y1;
    _y2 = y2;
  }
  /**
   * set coordinates
   * @param x1
   * @param x2
   * @param y1
   * @param y2
   * @param r1
   * @param r2
   */
  public void setCoordinates(double x1, double x2, double y1, double y2, double r1, double r2)
  {
    // Sets the four shared coordinates first, then the radii, which only radial shading reads.
    setCoordinates(x1, x2, y1, y2);
    _r1 = r1;
    _r2 = r2;
  }
  /**
   * get name
   * @return _name
   */
  public String getName()
  {
    return _name;
  }
  /**
   * set startExtend
   * @param b
   */
  public void setStartExtend(boolean b)
  {
    _startExtend = b;
  }
  /**
   * set endExtend
   * @param b
   */
  public void setEndExtend(boolean b)
  {
    _endExtend = b;
  }
  /**
   * get startExtend
   * @return _startExtend
   */
  public boolean getStartExtend()
  {
    return _startExtend;
  }
  /**
   * get endExtend
   * @return _endExtend
   */
  public boolean getEndExtend()
  {
    return _endExtend;
  }
  /**
   * get start color
   * @return _startColor
   */
  public Color getStartColor()
  {
    return _startColor;
  }
  /**
   * get end color
   * @return _endColor
   */
  public Color getEndColor()
  {
    return _endColor;
  }
  /**
   * get X1
   * @return _x1
   */
  public double getX1()
  {
    return _x1;
  }
  /**
   * get X2
   * @return _x2
   */
  public double getX2()
  {
    return _x2;
  }
  /**
   * get Y1
   * @return _y1
   */
  public double getY1()
  {
    return _y1;
  }
  /**
   * get Y2
   * @return _y2
   */
  public double getY2()
  {
    return _y2;
  }
  /**
   * get R1
   * @return _r1
   */
  public double getR1()
  {
    return _r1;
  }
  /**
   * get R2
   * @return _r2
   */
  public double getR2()
  {
    return _r2;
  }
  /**
   * getGradientType
   * @return int
   */
  public int getGradientType()
  {
    return _gradientType;
  }
  @Override
  public final String toString()
  {
    StringBuffer sb = new StringBuffer(100);
    // Diagnostic text only: it leaves out type, name, radii and extend flags, so black to white on
    // the defaults prints the colours followed by 0.0,1.0,0.0,0.0.
    sb.append("S/E: ").
      append(_startColor).
      append('/').
      append(_endColor).
      append(", ").
      append(_x1).append(',').
      append(_x2).append(',').
      append(_y1).append(',').
      append(_y2);
    return sb.toString();
  }
  /**
   * Create PDF gradient, draw on the generator.
   * @param gen
   */
  public void draw(PDFGenerator gen)
  {
    // Opacities come from the base class and are compared for exact float equality; equal values
    // mean the shading alone is emitted, with no soft mask.
    float startopacity = getStartOpacity();
    float endopacity = getEndOpacity();
    switch(getGradientType())
    {
      case GRADIENT_TYPE_AXIAL:
        createAxialShading(gen);
        if(startopacity != endopacity)
        {
          createAxialGradientTransparency(gen);
        }
        break;
      case GRADIENT_TYPE_RADIAL:
        createRadialShading(gen);
        if(startopacity != endopacity)
        {
          createRadialGradientTransparency(gen);
        }
        break;
      // Unknown gradient types fall through and register nothing.
      default:
    }
  }
  /**
   * create axial shading
   * put it in the object list and
   * also put the mapping name in the Resources' VAR.
   * @param gen
   */
  private void createAxialShading(PDFGenerator gen)
  {
      double[]   startColor = this.getStartColor().getColorAsArray();
      double[]   endColor = this.getEndColor().getColorAsArray();
      double   x1 = this.getX1();
      double   x2 = this.getX2();
      double   y1 = this.getY1();
      double   y2 = this.getY2();
      boolean   startExtend = this.getStartExtend();
      boolean   endExtend = this.getEndExtend();
      // The object number is reserved before construction so the function object carries it; the
      // shading then refers to this function.
      int nFuncNo = gen.getNewObjNo();
      // Domain [0,1] with the start colour at 0, the end colour at 1 and exponent 1.0 gives a
      // linear blend; for black to white, t = 0.5 yields 0.5, 0.5, 0.5.
      PDFExpInterpolationFunction func = new PDFExpInterpolationFunction(
          nFuncNo, 0,
          new float[] {0.0f, 1.0f},
          null,
          new float[] {(float) startColor[0],
                       (float) startColor[1],
                       (float) startColor[2]} ,
          new float[] {(float) endColor[0],
                       (float) endColor[1],
                       (float) endColor[2]},
          1.0f);
      gen.registerObj(func);

      int nShadeNo = gen.getNewObjNo();
      // Axial coordinates are ordered x1, y1, x2, y2, and the domain matches the function's [0,1].
      PDFAxialShading  shading= new PDFAxialShading(nShadeNo, 0, func, new float[] {0.0f,
                                                                      1.0f},
                                                    new float[] {(float) x1,
                                                                 (float) y1,
                                                                 (float) x2,
                                                                 (float) y2},
                                                    new boolean[] {startExtend,
                                                                    endExtend});
      gen.registerObj(shading);
      // Registering under the gradient name lets drawing commands refer to this shading by that
      // name.
      gen.getPDFResourcesObject().addShading(shading.getIDString(), this.getName());
  }

  /**create radial shading
   * @param gen
   */
  private void createRadialShading(PDFGenerator gen)
  {
      double[]   startColor = this.getStartColor().getColorAsArray();
      double[]   endColor = this.getEndColor().getColorAsArray();
      // Maps fields to circles: on the defaults the start is (0,0) with radius 0 and the end is
      // (1,0) with radius 0.5.
      double   x0 = this.getX1();
      double   y0 = this.getY1();
      double   r0 = this.getR1();
      double   x1 = this.getX2();
      double   y1 = this.getY2();
      double   r1 = this.getR2();
      boolean   startExtend = this.getStartExtend();
      boolean   endExtend = this.getEndExtend();
      int nFuncNo = gen.getNewObjNo();
      PDFExpInterpolationFunction func = new PDFExpInterpolationFunction(
          nFuncNo, 0,
          new float[] {0.0f, 1.0f},
          null,
          new float[] {(float) startColor[0],
                          (float) startColor[1],
                          (float) startColor[2]} ,
          new float[] {(float) endColor[0],
                         (float) endColor[1],
                         (float) endColor[2]},
          1.0f);
      gen.registerObj(func);

      int nShadeNo = gen.getNewObjNo();
      // Six coordinates in the order x0, y0, r0, x1, y1, r1.
      PDFRadialShading shading= new PDFRadialShading(nShadeNo, 0, func,
                                                     new float[] {0.0f, 1.0f},
                                                     new float[] {(float) x0,
                                                                    (float) y0,
                                                                    (float) r0,
                                                                    (float) x1,
                                                                    (float) y1,
                                                                    (float) r1},
                                                     new boolean[] {startExtend,
                                                                    endExtend});
      gen.registerObj(shading);
      gen.getPDFResourcesObject().addShading(shading.getIDString(), this.getName());
  }

  /**
   * create Gradient Transparency. If the start and end opacity differ,
   * a soft mask is registered through an ExtGState.
   *
   * @param gen
   */
  private void createAxialGradientTransparency(PDFGenerator gen)
  {
    // The gradient name is reused as the ExtGState name, so the shading and its transparency share
    // one key in different resource categories.
    String shadeName = this.getName();
    double   x1 = this.getX1();
    double   x2 = this.getX2();
    double   y1 = this.getY1();
    double   y2 = this.getY2();
    // Same coordinate order as the axial shading, so the opacity ramp runs along the same line as
    // the colour ramp.
    float[] coords= new float[] {(float) x1,(float) y1, (float) x2, (float) y2};
    boolean   startExtend = this.getStartExtend();
    boolean   endExtend = this.getEndExtend();
    boolean[] extend=new boolean[] {startExtend,endExtend};
    float startOpacity = this.getStartOpacity();
    float endOpacity = this.getEndOpacity();
    float[] opacity=new float[] {startOpacity,endOpacity};

    // The mask is sized to the current page width and height, so this must run while a page is
    // current.
    PDFSoftMask smask=new PDFSoftMask(gen.getNewObjNo(),0,gen.getCurPageWidth(), gen.getCurPageHeight(), coords, opacity);
    gen.registerObj(smask);
    // The mask is registered before the ExtGState that wraps it, and each takes its own new object
    // number.
    PDFExtGState state=new PDFExtGState(gen.getNewObjNo(),0);
    state.setSoftMask(smask);
    state.setName(shadeName);
    gen.registerObj(state);
    gen.getPDFResourcesObject().addExtGState(state);
   }

  private void createRadialGradientTransparency(PDFGenerator gen)
  {
    Logger.log("Radial Gradient Transparency is not support", 1);

  }

}
