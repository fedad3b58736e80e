package oracle.xdo.common.formula2.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPVariable;

/**
 * This Object represents a variable in a formula
 */
public class Variable implements FPVariable {
    // name and value of this variable
    private String mName;
    private FPData mData;

    /**
     * Construct an instance of this object
     * @param vname name of this variable
     */
    public Variable(String vname) {
        mName = vname;
    }
    /**
     * Get the name of this variable
     * @return name of this variable
     */
    public String getName() {
        return mName;
    }

    public void setValue(FPData data) {
        mData = data;
    }

    public FPData getValue() {
        return mData;
    }

    /**
     * Compute the valid types
     * @param value value of type Object
     * @return int value of the valid types
     */
    public static int computeType(Object value) {
        int valType = 0;
        if(value==null) return valType;
        if(value instanceof Integer ||
           value instanceof Long ||
           value instanceof BigInteger)
            valType = 1;
        else if(value instanceof Double ||
                value instanceof Float ||
                value instanceof BigDecimal)
            valType = 1;
        else if(value instanceof String)
            valType = 2;
        else if(value instanceof Boolean)
            valType = 4;
        else if(value instanceof Date)
            valType = 8;
        else if(value.getClass().isArray())
            valType = 16;
        return valType;
    }

    public int getAllValidReturnTypes() {
        // A variable with no value yet reports the types of FPData.NULL rather than failing.
        if(mData == null) {
            return FPData.NULL.getAllValidReturnTypes();
        } else {
            return mData.getAllValidReturnTypes();
        }
    }
}
