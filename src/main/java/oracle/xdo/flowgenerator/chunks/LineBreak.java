/*
 * Line-break marker chunk with no data; its type code alone identifies it.
 */
package oracle.xdo.flowgenerator.chunks;

public class LineBreak extends Chunk
{
    public static final String RCS_ID = "$Header$";

    public LineBreak()
    {
        mType = Chunk.LINEBREAK;
    }

}
