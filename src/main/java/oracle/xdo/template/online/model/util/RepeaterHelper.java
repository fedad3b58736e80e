/*
 * Tracks nested repeater contexts by depth, with five slots indexed 0 to 4.
 * setCurrentRepeaterContext enters a level and stores two paths for it: a select path relative to
 * the parent context, and an absolute path taken from the bindings recorded through addBinding.
 * decrementLevel leaves a level. mGroup, mContextPath, mContextAbsolutePath and mGrouping are
 * parallel arrays indexed by mLevel, and the getters read the entry for the current level.
 * makeContextPath rewrites full paths into the current group-variable form.
 */
package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class RepeaterHelper extends BaseNodeHelper {
   /**
    * Variable name for each level; makeContextPath prefixes the current one with $, so level 1
    * yields $GRP_1.
    */
   String[] mGroup = {"GRP_0",
                      "GRP_1",
                      "GRP_2",
                      "GRP_3",
                      "GRP_4"};
       
    String[] mContextPath = {"",
                             "",
                             "",
                             "",
                             ""};

    String[] mContextAbsolutePath = {"",
                                     "",
                                     "",
                                     "",
                                     ""};
    
    boolean[] mGrouping = {true,
                           true,
                           true,
                           true,
                           true};
                           
    List<String> mBindings = new ArrayList<String>();
    
    /**
     * Maps a group variable such as $GRP_0 to the select path stored when that level grouped, so
     * later selects that name the variable can be resolved.
     */
    Map mVarPathMap = new HashMap();
    
    /**
     * -1 means no repeater has been entered; the first setCurrentRepeaterContext call makes it 0.
     */
    private int mLevel = -1;
    
    public RepeaterHelper( IResultNodeFactory factory ) {
        super(factory);
    }

    public int getHelperType() {
        return 180;
    }
    
    public String getCurrentContextAbsolutePath() {
        return mContextAbsolutePath[mLevel];
    }
        
    public int getCurrentLevel() {
        return mLevel;
    }
  
    public void decrementLevel() {
        mLevel--;
    }
  
    public String getCurrentRepeaterVariable() {         
        // Keeps the lookup inside the five-entry mGroup array.
        if (mLevel < 0 || mLevel >4) {
            sLog.warning("Not supported for repeat level: "+mLevel);
            return null; 
        }
        return mGroup[mLevel]; 
    }

    public String getCurrentContextPath() {
       if (mLevel < 0) 
           return mContextPath[0];
       return mContextPath[mLevel];
    }

    public void addBinding (String bindingPath) {
        mBindings.add(bindingPath); 
    }
        
    public String getLastBinding() {
          if (mBindings.size() == 0)
             return null;
          return mBindings.get(mBindings.size()-1); 
    }    

    public void setCurrentRepeaterContext(Element elem) {        
        mLevel++; 
        String grp = elem.getAttribute("group-by");
        String sel = elem.getAttribute("select");
        
        // A bare variable reference such as $GRP_0 is replaced with the path recorded for it; a
        // value like $GRP_0/x contains a slash and is kept as is.
        if (sel!=null && sel.charAt(0)=='$' && sel.indexOf("/")<0)
           sel = (String)mVarPathMap.get(sel);
            
        String absSel = sel;
        if ("current-group()".equals(absSel)||
            "current()".equals(absSel)) {
           absSel = mContextAbsolutePath[mLevel-1]; 
        }
        
        // Rewrites the select relative to the parent level's path. It becomes current-group() or
        // current(), chosen by this level's grouping flag, followed by the parts that
        // pathDifferenceOffsets returns in result[1] and result[2], the latter without its first
        // character.
        if (mLevel>0 && sel!=null && sel.charAt(0)!='$') { //make the select path relative to the parent.           
           String parentPath = mContextPath[mLevel-1];  
           String [] result = XDOUtil.pathDifferenceOffsets(parentPath,sel);
           
           sel = isCurrentGrouping()?"current-group()":"current()";
           
           if (result[1].length()+result[2].length()>0) {
              sel += "/" + result[1] + (result[2].length()>0?result[2].substring(1):""); 
              absSel += "/" + result[1] + (result[2].length()>0?result[2].substring(1):""); 
           } 
        }
        mContextPath[mLevel] = sel==null? " ":sel; 
        // The absolute path is the binding added at the same index, so addBinding must have been
        // called once for each level up to this one.
        absSel = (String)mBindings.get(mLevel);
        if (grp==null || grp.length()==0) {
            mContextAbsolutePath[mLevel] = absSel; 
        } else {
            // With group-by, the last path step is dropped, so /data/g0/g1 becomes /data/g0.
            mContextAbsolutePath[mLevel] = absSel==null?" ": (absSel.substring(0,
                                                            absSel.lastIndexOf("/")));
        }        
        if (grp!=null && grp.length()!=0) { //set the context path relative to the repeater variable
           if (sel==null)
               sel = " ";
           else if (sel.charAt(0)!='$')
               mVarPathMap.put("$"+mGroup[mLevel],sel);
           else
               sel =(String)mVarPathMap.get(sel); 
           mContextPath[mLevel] = sel; 
        } else {
            // Only non-grouping levels clear their flag here; a grouping level keeps whatever
            // value mGrouping already holds.
            mGrouping[mLevel] = false;
        }       
    }
    
    public void setCurrentGrouping(int index, boolean isGrouping) {
        // Moves the current level to index as well as setting its flag.
        mLevel = index; 
        mGrouping[mLevel] = isGrouping; 
    }
    
    public boolean isCurrentGrouping() {
        if (mLevel<0)
           return false; 
        return mGrouping[mLevel];
    }
    
    //Take a full path node and make that correspond to the current context.
    //e.g /data/g0/g1/data  can be resolved to $GRP_1/data 
    public String makeContextPath(String fullPath) {
        String path = fullPath;
        if (fullPath != null && mLevel != -1) {
            //check if the path is relevant to this context.
            int lastIndex = fullPath.lastIndexOf("/");
            String cxtPath = getCurrentContextPath();
            // For example, a level-1 context of /data/g0/g1 and a full path of /data/g0/g1/data
            // give $GRP_1/data; a path with any other parent comes back unchanged.
            if (cxtPath != null && mContextPath[mLevel].equals(fullPath.substring(0,lastIndex)))
                path = "$" + mGroup[mLevel]+fullPath.substring(lastIndex);            
        }
        return path;    
    }

}
