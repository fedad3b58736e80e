/*
 * Wraps one parsed formula node as a parameter: computeValue evaluates the node against a
 * DefaultContext and turns a missing node or a runtime failure into FPData.NULL. validate and
 * getAllValidReturnTypes pass straight through to the node, and getVariable exposes the node only
 * when it is itself a variable.
 */
package oracle.xdo.common.formula2.impl;

import java.util.Vector;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParameter;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.formula2.parser.SimpleNode;
import oracle.xdo.common.log.Logger;

/** The default implementation of the Formula Parameter interface
 */
public class Parameter implements FPParameter {
  private SimpleNode m_Node;
    
  /** Create a new Parameter node in its initial state
   */
  public Parameter(SimpleNode node) {
    m_Node = node;
  }
  
  public FPData computeValue(FPContext context) throws XDORuntimeException {
    FPData data=FPData.NULL;
    
    // The cast runs before the null check, so any context that is not a DefaultContext throws
    // ClassCastException even when the node is null.
    DefaultContext dcontext=(DefaultContext)context;
    
    if (m_Node == null) {
      return data;
    }
    
    // write a run log entry
    if (dcontext.getEanbleRunLog()) {
    	dcontext.printLog("FP compute: "+"????");
    }
    
    // compute
    try {
    	data=m_Node.computeValue(context);
    	
    } catch (RuntimeException ex) {
    	Logger.log(ex.getMessage(), 4);
    }
    return data;
  }
                                                         
  public boolean validate(FPContext context, int expectedReturnType, Vector errors)
  throws XDORuntimeException {
      return m_Node.validate(context, expectedReturnType, errors);
  }
  
  public int getAllValidReturnTypes() {
    return m_Node.getAllValidReturnTypes();
  }
  
  public FPVariable getVariable() {
  	// Returns the node itself when it is a variable; any other node kind, including a null node,
  	// gives null.
  	if (m_Node instanceof FPVariable) {
  		return ((FPVariable) m_Node);
  	} 
  	return null;
  }
}
