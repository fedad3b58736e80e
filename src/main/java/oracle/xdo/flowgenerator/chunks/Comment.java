/*
 * Annotation chunk holding an author identifier, comment text and font, set only in the
 * constructor.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

public class Comment extends Chunk
{
    public static final String RCS_ID = "$Header$";

    private String mAuthorID = "";
    private String mComment = "";
    private Font mFont;

    /**
     * Arguments replace the empty-string defaults as given, so null arguments come back as null.
     */
    public Comment(String authorID, String comment, Font font)
    {
        mType = Chunk.COMMENT;
        mAuthorID = authorID;
        mComment = comment;
        mFont = font;
    }
    public String getAuthorID()
    {
        return mAuthorID;
    }
    public String getComment()
    {
        return mComment;
    }
    public Font getFont()
    {
        return mFont;
    }

}
