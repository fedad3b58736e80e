package oracle.xdo.template.fo.elements;

import java.util.Vector;

import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BlockArea;
import oracle.xdo.template.fo.area.NormalFlowReferenceArea;
import oracle.xdo.template.fo.area.PageArea;
import oracle.xdo.template.fo.area.RegionArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Flow area object
 *
 */

public class FOFlow extends FOObject implements FOPageLevel
{
 public String mFlowName;
 
 /** Constructor
  */
 
 public FOFlow()
 {
  super();
 }

 public void init(FOObject parentObj, SimpleProperties prop)
 {
  super.init(parentObj, prop);
 
  mFlowName =  prop.getProperty(AttrKey.FO_FLOW_NAME);
 }

 /**
  * Lays out each child block into the region named by mFlowName. Any non-zero child status ends
  * this pass so layout can resume on a later page area; status 0 with the region means every child
  * completed.
  */
 public Status doLayout(AreaTree aTree, PageArea pa)
 {
  int limit = mChildren.size();
  int renderCount = 0;
// flow rendering completed, so no need to do rendering
  
  if(isFinishedRendering()) return new Status((byte) 0, (Vector) null);

  RegionArea region = pa.getRegionArea(mFlowName);
  if( region == null)  {
   throw 
    new ReferenceNotFoundException("'" + 
                                   mFlowName +
                                   "' is not defined in the XSL-FO document.");
  }
  // Every return below must pop this reference area. The exception above is thrown before the
  // push, so it needs no pop.
  aTree.pushReferenceArea(region.mCombinedRect);

  for(int i=0; i<limit; i++) {
   FOBlockLevel fobj = (FOBlockLevel) mChildren.elementAt(i);
   // Count the elements which are not rendered yet.
   boolean finish = fobj.isFinishedRendering(); 
   // renderCount counts unfinished children up to and including i, so renderCount <= 1 means no
   // earlier child was still pending.
   if( !finish ) renderCount++;
//
// do layout of each element
   Status stat = fobj.doLayout(aTree, region);
   byte statusID = stat.mStatus;
//
// rendering is not finished - need another page area
   if(statusID != 0) { // When not COMPLETE
//
// reached the end of chunk (chunk break),
//    so exit FOFlow.doLayout() immediately
    if(stat.getStatus() == 12) {
     // The chunk-end marker is removed so the next pass does not stop at it again.
     if(fobj instanceof FOChunkEnd) mChildren.removeElement(fobj);
     mResumeInfo.setCurrentArea(region);
     aTree.popReferenceArea();
     return new Status(statusID, (Vector) null);
    }
//
// The data type of mAreaList must be the same as the data type 
// of return value 'Vector'  in doLayout method.
// If doLayout method is called during fitting block-level 
// element to section, mAreaList will be the vector of NormalFlowReferenceArea.
// Except above, mAreaList is null (stat.getAreaList() is null, too.)
   else if( statusID == 4 )  {
    if( renderCount <=1 && stat.mAreaList != null && isEmptyData(stat.mAreaList) ) {
     // The child overflowed without placing content, so drop the first entry of the region's first
     // area, clear its ids, and lay the child out again.
     AreaObject a =
      (AreaObject)region.mChildren.elementAt(0);
     //set destination to internal destination list
      clearUnusedId(aTree, a);
      a.mChildren.removeElementAt(0);
     stat = fobj.doLayout(aTree, region);
     if( stat.mStatus == 0 ) {
      continue;
     }

    }
   }
      FOBlock.processKeepWithNext(stat, i, this, aTree);

    aTree.popReferenceArea();
    return new Status(stat.mStatus, region);
   }
   else if( stat.mAreaList == null )  
       continue; 

  }
// rendering is finished
    setRenderingStatus((byte) 1);

  aTree.popReferenceArea();
  return new Status((byte) 0, region);
 } // doLayout ends 

 // check if the data is empty in section, only used in doLayout
 private boolean isEmptyData(Vector areaList)
 {
  // Only the first area in the list is examined.
  if( areaList.isEmpty() )
   return true;
  NormalFlowReferenceArea ar = 
   (NormalFlowReferenceArea)areaList.elementAt(0);
   
  if( ar.mChildren.isEmpty() )
   return true;
  
  boolean result = true;
  int len = ar.mChildren.size();
  for(int i=0; i<len; i++ )
  {
   BlockArea br = 
    (BlockArea)ar.mChildren.elementAt(i);
   result = isEmptyBlock(br);
   if( !result )
    return result;
  }
  return true;
 }

 private boolean isEmptyBlock(BlockArea ba)
 {
  if( ba.mChildren.isEmpty() )
   return true;

  try {
  
   int len = ba.mChildren.size();
   boolean result = true;
   for(int i=0; i<len; i++) {
    BlockArea childBlock = 
     (BlockArea)ba.mChildren.elementAt(i);
    result = isEmptyBlock(childBlock);
    if( !result ) 
     return result;
   }
   return result;
  }
  catch(ClassCastException e){  }

  // A child that is not a BlockArea counts as content, so the block is not empty.
  return false; 
 }
 
 public void clearUnusedId(AreaTree aTree, AreaObject a)
 {
  a.clearId(aTree);
 }

/**
 * @return  true if has unrendered blockobject
 */
 public boolean hasMoreElements()
 {
  // Rendering status 0 marks a child not yet rendered.
  int len = mChildren.size();
  for( int i=0; i<len; i++ ) {
   FOBlockLevel fobj = (FOBlockLevel)mChildren.elementAt(i);
   if(fobj.getRenderingStatus() == 0)
    return true;
  }
  return false;
 }

 public void unsetRenderStatus()
 {
  setRenderingStatus((byte) 0);
  // Null children are tolerated, as in removeRenderedElement.
  if( mChildren == null )
    return;
  int len = mChildren.size();

  for(int i=0; i<len; i++) {
   FOLayoutable fobj = (FOLayoutable)mChildren.elementAt(i);
   fobj.unsetRenderStatus();
  }
 }

 public void removeRenderedElement()
 {
  removeRenderedElement(this);
 }

 
 private void removeRenderedElement(FOObject fobj)
 {
  Vector children = fobj.mChildren;
  if( children != null ) {
   int len = children.size();
   boolean yesDeleted = false;
   // Works on a snapshot so nulling finished entries does not shift indexes. The vector is
   // rebuilt, in its original order, only when something was removed.
   Object[] foArray = children.toArray(new Object[len]);
   
   int i;
   for(i=0; i<len; i++)   {
    FOObject child = (FOObject)foArray[i];
     // Judge FOElement and FOPCData because tree structure is diferrent. 
    if( child.isFinishedRendering() ) {
     foArray[i] = null; // 'delete' element in array
     yesDeleted = true;
    }
    else if( child.mChildren != null ) {
     // Unfinished children are pruned recursively; a text leaf instead drops the text it has
     // already rendered.
     removeRenderedElement(child);
    }
    else if( child instanceof FOPCData ) {
     ((FOPCData)child).removeRenderedText();
    }
   }

   if( yesDeleted ) {
    children.removeAllElements();

    for(i=0; i<len; i++) {
     Object c = foArray[i];
     if( c != null ) {
      children.addElement(c);
     }
    }
   }
  }
 }
} // FOFlow class() ends
