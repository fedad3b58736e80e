/*
 * Parse-tree leaf that holds a fixed FPData value. One of the setValue overloads stores the value,
 * and a null argument is replaced by the typed null constant for numbers, booleans, strings or
 * dates. getValue, toString, computeValue and getAllValidReturnTypes all read that stored value,
 * so a setValue call must come before any of them.
 */
package oracle.xdo.common.formula2.parser;

import java.util.Date;
import java.util.Vector;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * A node represents the constant values
 */
public class ASTConstant extends SimpleNode {
    // actual value hold by this node
    private FPData mData;
    public ASTConstant(int id) {
        super(id);
    }

    public ASTConstant(FormulaParser p, int id) {
        super(p, id);
    }

    /**
     * A Long argument binds to this overload rather than the Number one, but both store the value
     * in the same way.
     */
    public void setValue(Long val) {
        if(val==null)
            mData = FPData.NULL_NUMERIC;
        else
            mData = FPData.create(val);
    }

    public void setValue(Number val) {
        if(val==null)
            mData = FPData.NULL_NUMERIC;
        else
            mData = FPData.create(val);
    }

    public void setValue(Boolean val) {
        if(val==null)
            mData = FPData.NULL_BOOL;
        else
            mData = FPData.create(val);
    }

    public void setValue(String val) {
        if(val==null)
            mData = FPData.NULL_STRING;
        else
            mData = FPData.create(val);
    }

    public void setValue(Date val) {
        if(val==null)
            mData = FPData.NULL_TIME;
        else
            mData = FPData.create(val);
    }

    public Object getValue() {
        return mData.getValue();
    }
    
    public String toString() {
        String s = super.toString() + " : " 
            + mData.getTypeAsString() + " " + mData.toString();
        return s;
    }

    /**
     * The context is ignored, and every evaluation returns the same FPData instance.
     */
    public FPData computeValue(FPContext content) {
        return mData;
    }

    /**
     * Constants need no checking, so nothing is added to errors.
     */
    public boolean validate(FPContext context, int expectedReturnType, 
                            Vector errors) {
        return true;
    }

    /**
     * The valid return types are those of the stored value.
     */
    public int getAllValidReturnTypes() {
        return mData.getAllValidReturnTypes();
    }
}
