package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * This should be used in the case of a tightly controlled environment that includes
 * orphaned and widowed lines,  keep with-next, etc.
 * Formatting objects that contain PCDATA will be implemented to handle rendering
 * line-oriented elements such as keeps and breaks.
 *
 */


public interface FOLayoutable
{
 public static final byte KEEP_AUTO   = 0;
 /**
  * (byte)0xFF is -1, so compare against KEEP_ALWAYS, not 255.
  */
 public static final byte KEEP_ALWAYS = (byte)0xFF;

 public  byte getStackDir();
 /**
  * Property getters
  */
 public byte getKeepWithLine();
 public byte getKeepWithColumn();
 public byte getKeepWithPage();

/**
 * Property setters
 */
 public void setKeepWithLine(byte keepValue);
 public void setKeepWithColumn(byte keepValue);
 public void setKeepWithPage(byte keepValue);

/**
 * Property getters
 */
 public byte getKeepWithNextLine();
 public byte getKeepWithNextColumn();
 public byte getKeepWithNextPage();

/**
 * Property setters
 */
 public void setKeepWithNextLine(byte keepValue);
 public void setKeepWithNextColumn(byte keepValue);
 public void setKeepWithNextPage(byte keepValue);

 /**
  * Status 0 means the element is complete. Callers such as FOFlow stop their pass on any non-zero
  * status.
  */
 public Status doLayout(AreaTree aTree, AreaInfo aInfo);
 /**
  * Resets rendering status so the element can be laid out again; FOFlow also resets its children.
  */
 public void unsetRenderStatus();

 /**
  * Create Area Object
  *
  */
 public AreaObject createAreaObject(AreaTree aTree, 
                                    AreaInfo aInfo, FOProperties prop);
/**
 * Create result status of doLayout
 */
 public Status createResultStatus(byte stat, AreaObject area);



}
