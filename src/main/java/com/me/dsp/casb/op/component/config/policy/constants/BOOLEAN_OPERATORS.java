/*
 * Defines two boolean operator constants, AND (id 100, default result true) and OR (id 101,
 * default result false), each holding a message key and a Method slot that both constants set to
 * null, and maps a numeric id back to its constant.
 */
package com.me.dsp.casb.op.component.config.policy.constants;

import java.lang.reflect.Method;

public enum BOOLEAN_OPERATORS {
    
    AND(100, "fap.common.text.and", true, null),
    OR(101, "fap.common.text.or", false, null);
    
    public int operator_id;
    public String operator_method_name;
    public boolean default_return_value;
    Method execution_method;
    BOOLEAN_OPERATORS(int operator_id, String operator_method_name, boolean defaultValue, Method execution_method){
        this.operator_id = operator_id;
        this.operator_method_name = operator_method_name;
        this.default_return_value = defaultValue;
        this.execution_method = execution_method;
    }
    
    /**
     * Scans values() in declaration order; any id other than 100 or 101 falls through and returns
     * null, so callers must check the result.
     */
    public static BOOLEAN_OPERATORS fromOperatorId(int operator_id)
    {
        for (BOOLEAN_OPERATORS operator : BOOLEAN_OPERATORS.values())
        {
            if (operator.operator_id == operator_id)
            {
                return operator;
            }
        }
        return null;
    }
    
    
}
