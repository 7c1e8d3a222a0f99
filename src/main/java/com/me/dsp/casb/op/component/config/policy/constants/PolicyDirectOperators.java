/*
 * Defines the comparison operators offered for policy conditions, grouped by the kind of value
 * they apply to: operators for both kinds, numeric-only operators and string-only operators. Each
 * constant carries a numeric id, an internal name and a message key for its display text. Dropdown
 * JSON is built per group and concatenated, common first, into the lists for numeric fields,
 * string fields or all operators. Ids run 0 to 10 across the three groups without repeats, which
 * lets a lookup by id search the groups in turn.
 */
package com.me.dsp.casb.op.component.config.policy.constants;

import com.manageengine.dsp.casb.utils.CasbClientUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PolicyDirectOperators {
    
    /**
     * Equality operators, ids 0 and 1. Their dropdown entries are marked is_string_operation true.
     */
    public enum COMMON_OPERATORS implements PolicyDirectOperatorsBase{
        EQUALS(0, "equals","dsp.cp.policy.profile.condition.equals"),
        NOT_EQUALS(1, "not_equals","dsp.cp.policy.profile.condition.not_equals");
        
        private int operatorId;
        private String operatorName;
        /**
         * The null initializer is always replaced by the constructor.
         */
        private String operatorDisplayName = null;
        
        COMMON_OPERATORS(int operatorId, String operatorName, String operatorDisplayName){
            this.operatorId = operatorId;
            this.operatorName =  operatorName;
            this.operatorDisplayName = operatorDisplayName;
        }
        
        @Override
        public int operatorId(){
            return this.operatorId;
        }
        
        @Override
        public String operatorName(){
            return this.operatorName;
        }

        @Override
        public String operatorDisplayName() {
            return this.operatorDisplayName;
        }

        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectOperators.getAsDropDown(this, true);
        }
        
        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectOperators.getEnumAsDropDown(COMMON_OPERATORS.class);
        }
    }
    
    /**
     * Numeric comparisons, ids 2 and 3. Their dropdown entries are marked is_string_operation
     * false, unlike the other two groups.
     */
    public enum LONG_OPERATORS implements PolicyDirectOperatorsBase{
        LESS_THAN(2, "less_than","dsp.cp.policy.profile.condition.less_than"),
        GREATER_THAN(3, "greater_than","dsp.cp.policy.profile.condition.greater_than");
        
        private int operatorId;
        private String operator_name;
        private String operatorDisplayName = null;
        
        LONG_OPERATORS(int operatorId, String operatorName, String operatorDisplayName){
            this.operatorId = operatorId;
            this.operator_name =  operatorName;
            this.operatorDisplayName = operatorDisplayName;
        }
        
        @Override
        public int operatorId(){
            return this.operatorId;
        }
        
        @Override
        public String operatorName(){
            return this.operator_name;
        }

        @Override
        public String operatorDisplayName() {
            return this.operatorDisplayName;
        }
        
        /**
         * Any id outside 2 and 3 returns null.
         */
        public static LONG_OPERATORS fromOperatorId(int operatorId)
        {
            for (LONG_OPERATORS operator : LONG_OPERATORS.values())
            {
                if (operator.operatorId == operatorId)
                {
                    return operator;
                }
            }
            return null;
        }
        
        /**
         * Compares against the Java constant name, ignoring case, not against operator_name.
         * "less_than" matches LESS_THAN only because the two differ solely in case.
         */
        public static LONG_OPERATORS fromOperatorName(String name)
        {
            for (LONG_OPERATORS operator : LONG_OPERATORS.values())
            {
                if (operator.name().equalsIgnoreCase(name))
                {
                    return operator;
                }
            }
            return null;
        }
        
        /**
         * Unlike fromOperatorName, this compares operator_name ignoring case, so "GREATER_THAN"
         * and "greater_than" both return true. Common operators such as "equals" return false.
         */
        public static boolean isLongOperator(String name)
        {
            for (LONG_OPERATORS operator : LONG_OPERATORS.values())
            {
                if (operator.operator_name.equalsIgnoreCase(name))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectOperators.getAsDropDown(this, false);
        }
        
        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectOperators.getEnumAsDropDown(LONG_OPERATORS.class);
        }
    }
    
    /**
     * Text comparisons, ids 4 to 10. Some internal names mix case, such as "starts_With", so name
     * comparisons elsewhere must ignore case to match them.
     */
    public enum STRING_OPERATORS implements PolicyDirectOperatorsBase{
        CONTAINS(4, "contains","dsp.cp.policy.profile.condition.contains"),
        NOT_CONTAINS(5, "not_contains","dsp.cp.policy.profile.condition.not_contains"),
        STARTS_WITH(6, "starts_With","dsp.cp.policy.profile.condition.starts_with"),
        NOT_STARTS_WITH(7, "not_starts_With","dsp.cp.policy.profile.condition.not_starts_with"),
        ENDS_WITH(8, "ends_With","dsp.cp.policy.profile.condition.ends_with"),
        NOT_ENDS_WITH(9, "not_ends_With","dsp.cp.policy.profile.condition.not_ends_with"),
        REGEX(10, "regex","dsp.cp.policy.profile.condition.regex");
        
        private int operatorId;
        private String operator_name;
        private String operatorDisplayName;
        
        STRING_OPERATORS(int operatorId, String operatorName, String operatorDisplayName){
            this.operatorId = operatorId;
            this.operator_name =  operatorName;
            this.operatorDisplayName = operatorDisplayName;
        }
        
        /**
         * Any id outside 4 to 10 returns null.
         */
        public static STRING_OPERATORS fromOperatorId(int operatorId)
        {
            for (STRING_OPERATORS operator : STRING_OPERATORS.values())
            {
                if (operator.operatorId == operatorId)
                {
                    return operator;
                }
            }
            return null;
        }

        @Override
        public int operatorId() {
            return this.operatorId;
        }

        @Override
        public String operatorName() {
            return this.operator_name;
        }

        @Override
        public String operatorDisplayName() {
            return this.operatorDisplayName;
        }

        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectOperators.getAsDropDown(this, true);
        }

        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectOperators.getEnumAsDropDown(STRING_OPERATORS.class);
        }
    }
    
    public interface PolicyDirectOperatorsBase{
        public int operatorId();
        public String operatorName();
        public String operatorDisplayName();
        public JSONObject getAsDropDown();
    }
    
    /**
     * The label is the raw message key, and the id is passed as an int. No I18NUtils lookup
     * happens here, unlike the field dropdowns in PolicyDirectConstants.
     */
    private static JSONObject getAsDropDown(PolicyDirectOperatorsBase enumName, Boolean isStringOperation){
        JSONObject ddJson = CasbClientUtils.getDropdownObj(enumName.operatorDisplayName(), enumName.operatorId());
        ddJson.put("is_string_operation", isStringOperation);
        return ddJson;
    }
    
    /**
     * Calls each constant's own getAsDropDown, so each enum's fixed is_string_operation flag is
     * applied.
     */
    private static JSONArray getEnumAsDropDown(Class<? extends PolicyDirectOperatorsBase> enumClass){
        JSONArray returnJson = new JSONArray();
        for(PolicyDirectOperatorsBase iterEnum : enumClass.getEnumConstants()){
            returnJson.put(iterEnum.getAsDropDown());
        }
        return returnJson;
    }
    
    /**
     * Common entries then numeric ones, 2 + 2 = 4 entries. The common array is built on each call
     * and returned directly, so callers never share state between calls.
     */
    public static JSONArray getLongOperatorsAsDropDown() {
        JSONArray commonJson = getEnumAsDropDown(COMMON_OPERATORS.class),
                longOperatorsJson = getEnumAsDropDown(LONG_OPERATORS.class);
        JSONArray returnJson = commonJson;
        for(Object object : longOperatorsJson){
            returnJson.put(object);
        }
        return returnJson;
    }
    
    /**
     * Common entries then string ones, 2 + 7 = 9 entries.
     */
    public static JSONArray getStringOperatorsAsDropDown() {
        JSONArray commonJson = getEnumAsDropDown(COMMON_OPERATORS.class),
                stringOperatorsJson = getEnumAsDropDown(STRING_OPERATORS.class);
        JSONArray returnJson = commonJson;
        for(Object object : stringOperatorsJson){
            returnJson.put(object);
        }
        return returnJson;
    }
    
    /**
     * All three groups in the order common, numeric, string: 2 + 2 + 7 = 11 entries.
     */
    public static JSONArray getAllOperatorsAsDropDown() {
        JSONArray commonJson = getEnumAsDropDown(COMMON_OPERATORS.class),
                longOperatorsJson = getEnumAsDropDown(LONG_OPERATORS.class),
                stringOperatorsJson = getEnumAsDropDown(STRING_OPERATORS.class);
        JSONArray returnJson = commonJson;
        for(Object object : longOperatorsJson){
            returnJson.put(object);
        }
        for(Object object : stringOperatorsJson){
            returnJson.put(object);
        }
        return returnJson;
    }
    
    /**
     * Searches common, then numeric, then string operators. Because the ids do not overlap, the
     * order never changes the result, and an id such as 11 returns null.
     */
    public static PolicyDirectOperatorsBase getByOperatorId(int value) {
        PolicyDirectOperatorsBase returnEnum = getByOperatorId(COMMON_OPERATORS.class, value);
              returnEnum = returnEnum==null ? getByOperatorId(LONG_OPERATORS.class, value) : returnEnum;
              returnEnum = returnEnum==null ? getByOperatorId(STRING_OPERATORS.class, value) : returnEnum;
        return returnEnum;
    }
    
    /**
     * Matches on operatorId() in declaration order and returns the first hit.
     */
    private static PolicyDirectOperatorsBase getByOperatorId(Class<? extends PolicyDirectOperatorsBase> enumName, int operatorId) {
        for(PolicyDirectOperatorsBase name : enumName.getEnumConstants()) {
            if (name.operatorId() == operatorId) {
                return name;
            }
        }
        return null;
     }
}
