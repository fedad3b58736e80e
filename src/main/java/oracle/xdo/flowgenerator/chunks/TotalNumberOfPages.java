package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

public class TotalNumberOfPages extends Chunk
{
    public static final String RCS_ID = "$Header$";

    public static final int UNKNOWN_TOTAL_PAGE_NUMBER = -1;
    private Font mFont;
    /**
     * The initial 1 is always overwritten by the constructor; callers must check for
     * UNKNOWN_TOTAL_PAGE_NUMBER (-1) before using the value as a count.
     */
    private int mTotalPageNumber = 1;
    /**
     * TotalNumberOfPages constructor
     *
     * @param font Font used in numbering
     * @param totalPageNumber The number of pages in the document if known.
     * If unknown, call as (font, TotalNumberOfPages.UNKNOWN_TOTAL_PAGE_NUMBER)
     */

    public TotalNumberOfPages(Font font, int totalPageNumber)
    {
        mType = Chunk.TOTALNUMPAGES;
        mFont = font;
        mTotalPageNumber = totalPageNumber;

    }

    public Font getFont()
    {
        return mFont;
    }

    public int getTotalPageNumber()
    {

        return mTotalPageNumber;
    }

}
