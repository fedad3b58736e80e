/*
 * Tracks the graphics and text state of a PDF content stream as one static current state, and
 * builds paths in device coordinates for later conversion. Operators set the matrices, text
 * parameters and line style through static setters. save pushes a copy of the current state onto a
 * stack and restore pops it back, so the two calls must be balanced. Path operators m, l, c, v, y,
 * h and re transform each point by the CTM at the moment they run and append Line or
 * CubicBezierCurve segments to a list of subpaths, which getCurrentPath exposes until clearPath
 * starts a new one. The text position helpers combine the text matrix with the CTM and flip y
 * against the page height.
 */
package oracle.xdo.pdf2x.pdf2pcl.operators;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.CubicBezierCurve;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.Line;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.PathSegment;

public class GfxState {
    /**
     * Holds the copies pushed by save. Every static method reads or writes only the object in
     * mGfxState, so the whole process shares one state.
     */
    private static Stack<GfxState> mGfxStateStack = new Stack<GfxState>();
    /**
     * The state object that every static accessor works on. restore replaces it with the popped
     * copy, not by copying fields back into it.
     */
    private static GfxState mGfxState = new GfxState();

    /** CTM */
    private double[] mCTM = new double[6];
    /**
     * Page size in user units. getTextY uses the height to turn bottom-up PDF y values into
     * top-down values.
     */
    private double mPageWidth;
    private double mPageHeight;

    /** Text state  */
    private PDFObject mFont;
    /** char space */
    private double mCharSpace;
    /** font size */
    private double mFontSize;
    private double mLeading;
    /** render */
    private int mRender;
    /** text rise */
    private double mRise;
    /** Horizontal scaling */
    private double mScale = 100;
    /** Word space */
    private double mWordSpace;
    /**
     * Text matrix in the same six-element layout as the CTM, (a,b,c,d,e,f). Elements 4 and 5 hold
     * the text origin before the CTM is applied.
     */
    private double[] mTextMatrix = new double[6];

    /**
     * Current point, already transformed by the CTM, so it is in device space rather than user
     * space.
     */
    private double mPosX;
    private double mPosY;
    /**
     * Subpath that segments are currently appended to. It is null before the first m and after h
     * or clearPath, and the segment operators then do nothing.
     */
    private Vector mCurSubpath;
    /**
     * List of subpaths, each a Vector of PathSegment objects, in the order m created them.
     */
    private Vector mCurPath = new Vector();

    /** line width */
    private double mLineWidth = 1;
    /** line cap */
    private int mLineCap = 0;
    /** line join */
    private int mLineJoin = 0;
    /**  Miter limit */
    private double mMiterLimit = 10;

    /**
     * Both matrices start as the identity (1,0,0,1,0,0). The other fields keep their declared
     * defaults.
     */
    public GfxState() {
        mCTM[0] = 1;
        mCTM[3] = 1;
        mTextMatrix[0] = 1;
        mTextMatrix[3] = 1;
        mLineWidth = 1;
        mMiterLimit = 10;
    }

    /**
     * Copies the matrices by value, so later concatenations on one state do not reach the other.
     * The path fields are not copied, so the copy starts with an empty path, no subpath and
     * position 0,0.
     */
    public GfxState(GfxState source) {
        System.arraycopy(source.mCTM, 0, this.mCTM, 0, 6);
        this.mPageWidth = source.mPageWidth;
        this.mPageHeight = source.mPageHeight;

        mFont = source.mFont;
        mCharSpace = source.mCharSpace;
        mFontSize = source.mFontSize;
        mLeading = source.mLeading;
        mRender = source.mRender;
        mRise = source.mRise;
        mScale = source.mScale;
        mWordSpace = source.mWordSpace;
        System.arraycopy(source.mTextMatrix, 0, 
                         this.mTextMatrix, 0, 6);
        mLineWidth = source.mLineWidth;
        mLineCap = source.mLineCap;
        mLineJoin = source.mLineJoin;
        mMiterLimit = source.mMiterLimit;
    }


    public static void save() {
        mGfxStateStack.push(new GfxState(mGfxState));
    }

    public static void restore() {
        // Stack.pop throws EmptyStackException when restore is called more often than save.
        mGfxState = mGfxStateStack.pop();
    }

    public static void setDict(PDFDictionary dict) throws IOException {
        /** Line width */
        PDFNumber nval = null;
        // Reads the line width, cap, join and miter limit entries. An absent entry leaves the
        // current value unchanged. A present entry that is not a PDFNumber fails the cast with
        // ClassCastException.
        nval = (PDFNumber)dict.get("/LW", true);
        if (nval != null)
            mGfxState.mLineWidth = nval.getValue();

        /** LineCap */
        nval = (PDFNumber)dict.get("/LC", true);
        if (nval != null)
            mGfxState.mLineCap = new Double(nval.getValue()).intValue();

        /** Line join */
        nval = (PDFNumber)dict.get("/LJ", true);
        if (nval != null)
            mGfxState.mLineJoin = new Double(nval.getValue()).intValue();

        /** Miter limit */        
        nval = (PDFNumber)dict.get("/ML", true);
        if (nval != null)
            mGfxState.mMiterLimit = nval.getValue();        
    }    

    public static void setPageSize(double width, double height) {
        mGfxState.mPageWidth = width;
        mGfxState.mPageHeight = height;
    }

    public static double getPageHeight() {
        return mGfxState.mPageHeight;
    }

    public static double getPageWidth() {
        return mGfxState.mPageWidth;
    }

    public static void setCTM(double a, double b, double c, double d, 
                              double e, double f) {
        setMatrix(mGfxState.mCTM, a, b, c, d, e, f);
    }

    public static void concatCTM(double a, double b, double c, double d, 
                                 double e, double f) {
        double[] m = new double[6];
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[3] = d;
        m[4] = e;
        m[5] = f;
        // Replaces the CTM with m times the old CTM, so the new operand acts first on coordinates.
        // See concatMatrix.
        mGfxState.mCTM = concatMatrix(mGfxState.mCTM, m);
    }

    public static double[] transform(double x, double y) {
        double[] t = new double[2];
        // Applies the CTM in PDF row-vector form, x' = a*x + c*y + e. For example, CTM
        // (2,0,0,2,10,20) maps (3,4) to (16,28).
        t[0] = mGfxState.mCTM[0] * x + mGfxState.mCTM[2] * y + mGfxState.mCTM[4];
        t[1] = mGfxState.mCTM[1] * x + mGfxState.mCTM[3] * y + mGfxState.mCTM[5];
        return t;
    }


    public static void setFont(PDFObject font, double fontSize) {
        mGfxState.mFont = font;
        mGfxState.mFontSize = fontSize;
    }

    public static PDFObject getFont() {
        return mGfxState.mFont;
    }
    
    /** 
     * Returns the font size transformed by the text matrix
     * and the CTM, measured as the length of the transformed
     * vertical font size vector.
     */
    public static double getTransformedFontSize() {
        // Transforms the vector (0, fontSize) by the linear part of the text matrix and then of
        // the CTM, ignoring translation. With fontSize 12, identity Tm and CTM (2,0,0,2,0,0), the
        // vector becomes (0,24) and the result is 24. A rotation alone leaves the length
        // unchanged.
        double x1 = mGfxState.mTextMatrix[2] * getFontSize();
        double y1 = mGfxState.mTextMatrix[3] * getFontSize();
        double x2 = mGfxState.mCTM[0] * x1 + mGfxState.mCTM[2] * y1;
        double y2 = mGfxState.mCTM[1] * x1 + mGfxState.mCTM[3] * y1;
        return Math.sqrt(x2*x2 + y2*y2);
    }

    public static double getFontSize() {
        return mGfxState.mFontSize;
    }

    public static void setCharSpace(double value) {
        mGfxState.mCharSpace = value;
    }

    public static double getCharSpace() {
        return mGfxState.mCharSpace;
    }

    public static void setLeading(double value) {
        mGfxState.mLeading = value;
    }

    public static double getLeading() {
        return mGfxState.mLeading;
    }

    public static void setRender(int value) {
        mGfxState.mRender = value;
    }

    public static int getRender() {
        return mGfxState.mRender;
    }

    public static void setRise(double value) {
        mGfxState.mRise = value;
    }
    
    public static double getRise() {
        return mGfxState.mRise;
    }

    public static void setHorizontalScaling(double value) {
        mGfxState.mScale = value;
    }

    public static double getHorizontalScaling() {
        return mGfxState.mScale;
    }

    public static void setWordSpace(double value) {
        mGfxState.mWordSpace = value;
    }

    public static double getWordSpace() {
        return mGfxState.mWordSpace;
    }

    public static void setTextMatrix(double a, double b, double c, double d, 
                                     double e, double f) {
        setMatrix(mGfxState.mTextMatrix, a, b, c, d, e, f);
    }

    public static void concatTextMatrix(double a, double b, double c, double d, 
                                        double e, double f) {
        double[] m = new double[6];
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[3] = d;
        m[4] = e;
        m[5] = f;
        // Same ordering as concatCTM: the given matrix is applied before the existing text matrix.
        mGfxState.mTextMatrix = concatMatrix(mGfxState.mTextMatrix, m);
    }

    public static void initTextState() {
        setTextMatrix(1,0,0,1,0,0);
        setTextMatrix(1,0,0,1,0,0);
    }

    /**
     * The translation is applied before the text matrix, so the offset is scaled by it. For
     * example Tm = (2,0,0,2,10,10) and setTextPos(5,5) give an x offset of 10 + 5*2 = 20.
     */
    public static void setTextPos(double x, double y) {
        double[] m = new double[6];
        setMatrix(m, 1,0,0,1,x,y);
        // m is a pure translation, so only elements 4 and 5 of the text matrix change. The scale
        // and rotation stay as they were.
        mGfxState.mTextMatrix = concatMatrix(mGfxState.mTextMatrix, m);
    }

    private static void setMatrix(double[] m, double a, double b, double c, double d, 
                                  double e, double f) {
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[3] = d;
        m[4] = e;
        m[5] = f;
    }
    
    /**
     * Returns m2 times m1 in PDF row-vector form, meaning a point is transformed first by m2 and
     * then by m1. For example, m1 = scale 2 (2,0,0,2,0,0) and m2 = rotate 90 (0,1,-1,0,0,0) give
     * (0,2,-2,0,0,0). Neither input array is modified; a new array is returned.
     */
    private static double[] concatMatrix(double m1[], double m2[]) {
        double[] cm = new double[6];
        // First concat the scaling and rotation
        cm[0] = 1.0;
        cm[3] = 1.0;

        cm[0] = m2[0] * m1[0] + m2[1] * m1[2]; 
        cm[1] = m2[0] * m1[1] + m2[1] * m1[3]; 
        cm[2] = m2[2] * m1[0] + m2[3] * m1[2]; 
        cm[3] = m2[2] * m1[1] + m2[3] * m1[3]; 
        // And finally the offsets
        cm[4] = m2[4] * m1[0] + m2[5] * m1[2] + m1[4];
        cm[5] = m2[4] * m1[1] + m2[5] * m1[3] + m1[5];
        return cm;
    }

    public static double getTextX() {
        // Maps the text origin (Tm e,f) through the CTM. Text rise, the font size and the glyph
        // advance are not included.
        return (mGfxState.mCTM[0] * mGfxState.mTextMatrix[4] + 
               mGfxState.mCTM[2] * mGfxState.mTextMatrix[5] + 
               mGfxState.mCTM[4]);
    }

    public static double getTextY() {
        // Subtracts the device y from the page height to measure from the top. For example,
        // identity CTM, Tm f = 700 and height 792 give 92.
        return (mGfxState.mPageHeight - 
               (mGfxState.mCTM[1] * mGfxState.mTextMatrix[4] + 
                mGfxState.mCTM[3] * mGfxState.mTextMatrix[5] + 
                mGfxState.mCTM[5]));
    }

    /**
     * Applies only the text matrix, not the CTM, so the result is in user space and not device
     * space.
     */
    public static double[] transformText(double x, double y) {
        double[] t = new double[2];
        t[0] = mGfxState.mTextMatrix[0] * x + mGfxState.mTextMatrix[2] * y + 
            mGfxState.mTextMatrix[4];
        t[1] = mGfxState.mTextMatrix[1] * x + mGfxState.mTextMatrix[3] * y + 
            mGfxState.mTextMatrix[5];
        return t;
    }
    
    /** PDF "m" operator: begins a new subpath at the given point. */
    public static void m(double x, double y) {
        // The point is transformed by the CTM in effect now. Later CTM changes do not move
        // segments that are already stored.
        double[] pos = transform(x,y);
        mGfxState.mPosX = pos[0];
        mGfxState.mPosY = pos[1];
        mGfxState.mCurSubpath = new Vector();
        // The new subpath is added to the path while still empty. An m with no following segments
        // therefore leaves an empty Vector in the path.
        mGfxState.mCurPath.add(mGfxState.mCurSubpath);
    }

    public static double[] getCurPos() {
        // Returns a new array, so callers cannot change the stored position through it.
        return new double[] {mGfxState.mPosX, mGfxState.mPosY};
    }

    /** PDF "l" operator: appends a straight line segment. */
    public static void l(double x, double y) {
        if (mGfxState.mCurSubpath != null ) {
            double[] pos = transform(x,y);

            // Each segment starts at the stored current point, which is already in device space,
            // and then moves that point to its own end.
            mGfxState.mCurSubpath.add(new Line(mGfxState.mPosX, 
                                               mGfxState.mPosY, 
                                               pos[0], 
                                               pos[1]));
            mGfxState.mPosX = pos[0];
            mGfxState.mPosY = pos[1];
        }
    }

    /** PDF "c" operator: appends a cubic Bezier curve. */
    public static void c(double x1, double y1, double x2, double y2, 
                         double x3, double y3) {
        if (mGfxState.mCurSubpath != null) {
            double[] pos1 = transform(x1, y1);
            double[] pos2 = transform(x2, y2);
            double[] pos3 = transform(x3, y3);

            mGfxState.mCurSubpath.add(new CubicBezierCurve(mGfxState.mPosX,
                                                           mGfxState.mPosY,
                                                           pos1[0], 
                                                           pos1[1], 
                                                           pos2[0], 
                                                           pos2[1], 
                                                           pos3[0], 
                                                           pos3[1]));
            mGfxState.mPosX = pos3[0];
            mGfxState.mPosY = pos3[1];
        }
    }

    /** PDF "v" operator: Bezier curve whose first control point is the current point. */
    public static void v(double x2, double y2, double x3, 
                         double y3) {
        if (mGfxState.mCurSubpath != null) {
            double[] pos2 = transform(x2, y2);
            double[] pos3 = transform(x3, y3);

            // The current point is passed twice, as both the start and the first control point.
            mGfxState.mCurSubpath.add(new CubicBezierCurve(mGfxState.mPosX,
                                                           mGfxState.mPosY,
                                                           mGfxState.mPosX,
                                                           mGfxState.mPosY, 
                                                           pos2[0], 
                                                           pos2[1], 
                                                           pos3[0], 
                                                           pos3[1]));
            mGfxState.mPosX = pos3[0];
            mGfxState.mPosY = pos3[1];
        }
    }

    /** PDF "y" operator: Bezier curve whose second control point is the end point. */
    public static void y(double x1, double y1, double x3, 
                         double y3) {
        if (mGfxState.mCurSubpath != null) {
            double[] pos1 = transform(x1, y1);
            double[] pos3 = transform(x3, y3);

            // The end point is passed twice, as both the second control point and the end.
            mGfxState.mCurSubpath.add(new CubicBezierCurve(mGfxState.mPosX,
                                                           mGfxState.mPosY,
                                                           pos1[0], 
                                                           pos1[1], 
                                                           pos3[0], 
                                                           pos3[1], 
                                                           pos3[0], 
                                                           pos3[1]));
            mGfxState.mPosX = pos3[0];
            mGfxState.mPosY = pos3[1];
        }
    }

    /** PDF "h" operator: closes the current subpath. */
    public static void h() {
        // An empty subpath is left open. The h is ignored, and later l or c calls still append to
        // it.
        if (mGfxState.mCurSubpath != null && !mGfxState.mCurSubpath.isEmpty()) {
            // Add line to start pos if at another location
            PathSegment first = (PathSegment)(mGfxState.mCurSubpath.get(0));
            // Exact double comparison, so an end point that differs from the start only by
            // rounding still gets a short closing line.
            if ((first.getStartPos()[0] != mGfxState.mPosX) ||
                (first.getStartPos()[1] != mGfxState.mPosY)) {
                mGfxState.mCurSubpath.add(new Line(mGfxState.mPosX, 
                                                   mGfxState.mPosY,
                                                   first.getStartPos()[0], 
                                                   first.getStartPos()[1]));
            }
            // Clearing the subpath makes later l, c, v and y calls no-ops until the next m starts
            // a subpath.
            mGfxState.mCurSubpath = null;
            mGfxState.mPosX = 0.0;
            mGfxState.mPosY = 0.0;
        }
    }

    /** PDF "re" operator: appends a closed rectangle subpath. */
    public static void re(double x, double y, double width, 
                          double height) {
        // For example, re(0,0,10,5) adds lines to (10,0), (10,5) and (0,5). h then appends the
        // fourth line back to (0,0), with all points passed through the CTM.
        m(x,y);
        l(x+width, y);
        l(x+width, y+height);
        l(x, y+height);
        h();
    }
    
    public static void clearPath() { 
        // A new Vector is assigned rather than the old one being cleared, so a list returned
        // earlier by getCurrentPath keeps its segments.
        mGfxState.mCurPath = new Vector();
        mGfxState.mCurSubpath = null;
        mGfxState.mPosX = 0.0;
        mGfxState.mPosY = 0.0;
    }

    public static Vector getCurrentPath() {
        // Returns the live list, not a copy, so later path operators keep adding to it.
        return mGfxState.mCurPath;
    }

    public static void setLineWidth(double value) {
        mGfxState.mLineWidth = value;
    }

    public static double getLineWidth() {
        return mGfxState.mLineWidth;
    }

    public static void setLineCap(int value) {
        mGfxState.mLineCap = value;
    }

    public static int getLineCap() {
        return mGfxState.mLineCap;
    }

    public static void setLineJoin(int value) {
        mGfxState.mLineJoin = value;
    }

    public static int getLineJoin() {
        return mGfxState.mLineJoin;
    }

    public static void setMiterLimit(double value) {
        mGfxState.mMiterLimit = value;
    }

    public static double getMiterLimit() {
        return mGfxState.mMiterLimit;
    }
}
