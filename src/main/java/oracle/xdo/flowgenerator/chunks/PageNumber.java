package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

/**
 * Page number drawn in the given font; the number is fixed at construction and has no setter.
 */
public class PageNumber extends Chunk
{

    public static final String RCS_ID = "$Header$";

    private Font mFont;
    private int mPageNumber;

    /**
     * Page number chunk constructor
     *
     * @param font Font to use for the number
     * @param pageNumber The page number
     */

    public PageNumber(Font font, int pageNumber)
    {
        mType = Chunk.PAGENUMBER;
        mFont = font;
        mPageNumber = pageNumber;
    }

    public Font getFont()
    {
        return mFont;
    }

    public int getPageNumber()
    {

        return mPageNumber;
    }

}
