/*
 * Describes the request and response fields a policy condition can test, each with a stored field
 * string, a localized label and two flags: whether string operators apply and whether the field
 * takes extra data. Field strings are turned into dropdown JSON for the UI and parsed back from
 * stored values. Common fields are shared by both directions: request lists are the common entries
 * followed by REQUEST's, and response lists the common entries followed by RESPONSE's. The private
 * static helpers do the shared work for all three enums through the PolicyDirectConstantsBase
 * interface, and lookup searches the enums in a fixed order.
 */
package com.me.dsp.casb.op.component.config.policy.constants;

import com.manageengine.dsp.casb.utils.CasbClientUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PolicyDirectConstants {
    private PolicyDirectConstants(){
    }
    /**
     * Fields valid for both requests and responses. Of these, only REQUEST_HEADERS uses the
     * four-argument constructor, so it alone accepts a "<value>_<data>" suffix.
     */
    public enum COMMON_FIELDNAMES implements PolicyDirectConstantsBase{
        DOMAIN("ws_host","fap.common.domain",true),
        REQUEST_URI("request_uri","dsp.cp.policy.profile.request_uri",true),
        REQUEST_METHOD("request_method","dsp.cp.policy.profile.request_method",true),
        REQUEST_CONTENT_TYPE("request_headers_content-type","dsp.cp.policy.profile.request_headers_content_type",true),
        REQUEST_REFERRER("request_headers_referer","dsp.cp.policy.profile.request_referrer",true),
        REQUEST_HEADERS("request_headers","dsp.cp.policy.profile.request_headers",true,true);
        
        
        private String value;
        private String displayText;
        private boolean isStringOperator;
        private boolean hasAdditionalData;
        
        /**
         * The three-argument form always sets hasAdditionalData to false.
         */
        COMMON_FIELDNAMES(String value, String displayText, boolean isStringOperator){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = false;
        }
        
        COMMON_FIELDNAMES(String value, String displayText, boolean isStringOperator, boolean hasAdditionalData){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = hasAdditionalData;
        }
        
        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getDisplayText() {
            // Only the message key is stored; it is translated through I18NUtils each time the
            // label is read.
            return I18NUtils.getInstance().getString(displayText);
        }

        @Override
        public boolean getIsStringOperator() {
            return this.isStringOperator;
        }

        @Override
        public boolean hasAdditionalData() {
            return this.hasAdditionalData;
        }
        
        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectConstants.getAsDropDown(this);
        }

        public static COMMON_FIELDNAMES getByValue(String value) {
            return (COMMON_FIELDNAMES) PolicyDirectConstants.getByValue(COMMON_FIELDNAMES.class, value);
        }
        
        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectConstants.getEnumAsDropDown(COMMON_FIELDNAMES.class);
        }
    }
    
    /**
     * Request-only fields; the constant list is empty, so getEnumAsDropDown(REQUEST.class) yields
     * an empty array and request lookups match only common fields.
     */
    public enum REQUEST implements PolicyDirectConstantsBase{
        /**
         * The lone semicolon ends an empty constant list, which Java requires before the fields
         * and constructors that follow.
         */
        ;
        private String value;
        private String displayText;
        private boolean isStringOperator;
        private boolean hasAdditionalData;
        
        REQUEST(String value, String displayText, boolean isStringOperator){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = false;
        }
        
        REQUEST(String value, String displayText, boolean isStringOperator, boolean hasAdditionalData){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = hasAdditionalData;
        }
        
        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectConstants.getAsDropDown(this);
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getDisplayText() {
            return I18NUtils.getInstance().getString(displayText);
        }

        @Override
        public boolean getIsStringOperator() {
            return this.isStringOperator;
        }

        @Override
        public boolean hasAdditionalData() {
           return this.hasAdditionalData;
        }

        public static REQUEST getByValue(String value) {
            return (REQUEST) PolicyDirectConstants.getByValue(REQUEST.class, value);
        }
        
        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectConstants.getEnumAsDropDown(REQUEST.class);
        }
        
    }
    
    /**
     * Response-only fields. RESPONSE_STATUS_CODE is the only field in this class with
     * isStringOperator false, and RESPONSE_HEADERS takes a suffix in the same way as
     * REQUEST_HEADERS.
     */
    public enum RESPONSE implements PolicyDirectConstantsBase{
        RESPONSE_STATUS_CODE("response_status_code","dsp.cp.policy.profile.response_code",false,false),
        RESPONSE_HEADERS("response_headers","dsp.cp.policy.profile.response_headers",true,true);
        
        private String value;
        private String displayText;
        private boolean isStringOperator;
        private boolean hasAdditionalData;
        
        RESPONSE(String value, String displayText, boolean isStringOperator){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = false;
        }
        
        RESPONSE(String value, String displayText, boolean isStringOperator, boolean hasAdditionalData){
            this.value = value;
            this.displayText = displayText;
            this.isStringOperator = isStringOperator;
            this.hasAdditionalData = hasAdditionalData;
        }
        
        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getDisplayText() {
            return I18NUtils.getInstance().getString(displayText);
        }

        @Override
        public boolean getIsStringOperator() {
            return this.isStringOperator;
        }

        @Override
        public boolean hasAdditionalData() {
            return this.hasAdditionalData;
        }
        
        @Override
        public JSONObject getAsDropDown() {
            return PolicyDirectConstants.getAsDropDown(this);
        }

        public static RESPONSE getByValue(String value) {
            return (RESPONSE) PolicyDirectConstants.getByValue(RESPONSE.class, value);
        }
        
        public static JSONArray getEnumAsDropDown() {
            return PolicyDirectConstants.getEnumAsDropDown(RESPONSE.class);
        }
    }
    
    /**
     * Shared contract that lets the private static helpers build dropdowns and match values for
     * any of the three enums.
     */
    public interface PolicyDirectConstantsBase{
        public String getValue();
        public String getDisplayText();
        public boolean getIsStringOperator();
        public boolean hasAdditionalData();
        public JSONObject getAsDropDown();
    }
    
    /**
     * Starts from CasbClientUtils.getDropdownObj with the translated label and the field string,
     * then adds both flags so the UI can pick the operator set and decide whether to ask for extra
     * data.
     */
    private static JSONObject getAsDropDown(PolicyDirectConstantsBase enumName){
        JSONObject ddJson = CasbClientUtils.getDropdownObj(enumName.getDisplayText(), enumName.getValue());
        ddJson.put("is_string_operator", enumName.getIsStringOperator());
        ddJson.put("has_additional_data", enumName.hasAdditionalData());
        return ddJson;
    }
    
    /**
     * getEnumConstants() returns constants in declaration order, so the array keeps that order.
     */
    private static JSONArray getEnumAsDropDown(Class<? extends PolicyDirectConstantsBase> enumClass){
        JSONArray returnJson = new JSONArray();
        for(PolicyDirectConstantsBase iterEnum : enumClass.getEnumConstants()){
            returnJson.put(getAsDropDown(iterEnum));
        }
        return returnJson;
    }
    
    /**
     * Appends REQUEST's entries onto the freshly built common array, which is returned directly
     * rather than copied. With six common fields and no request fields, the result has six
     * entries.
     */
    public static JSONArray getDropDownForRequest() {
        JSONArray commonJson = getEnumAsDropDown(COMMON_FIELDNAMES.class),
                requestJson = getEnumAsDropDown(REQUEST.class);
        JSONArray returnJson = commonJson;
        for(Object object : requestJson){
            returnJson.put(object);
        }
        return returnJson;
    }
    
    /**
     * Same merge with RESPONSE: six common entries followed by two response entries, eight in all.
     */
    public static JSONArray getDropDownForResponse() {
        JSONArray commonJson = getEnumAsDropDown(COMMON_FIELDNAMES.class),
                responseJson = getEnumAsDropDown(RESPONSE.class);
        JSONArray returnJson = commonJson;
        for(Object object : responseJson){
            returnJson.put(object);
        }
        return returnJson;
    }

    /**
     * Searches COMMON_FIELDNAMES, then REQUEST, then RESPONSE, and returns the first hit, or null
     * if none of the three matches.
     */
    public static PolicyDirectConstantsBase getByValue(String value) {
        PolicyDirectConstantsBase returnEnum = getByValue(COMMON_FIELDNAMES.class, value);
              returnEnum = returnEnum==null ? getByValue(REQUEST.class, value) : returnEnum;
              returnEnum = returnEnum==null ? getByValue(RESPONSE.class, value) : returnEnum;
        return returnEnum;
    }
    
    /**
     * Within one enum, constants are tried in declaration order, and each is checked for an exact
     * match before its prefix test. So "request_headers_content-type" equals
     * REQUEST_CONTENT_TYPE's value and returns that constant before REQUEST_HEADERS is reached,
     * rather than REQUEST_HEADERS with data "content-type". Reordering the constants would change
     * this. value must be non-null, since startsWith is called on it once a constant with
     * additional data is reached.
     */
    private static PolicyDirectConstantsBase getByValue(Class<? extends PolicyDirectConstantsBase> enumName, String value) {
        for(PolicyDirectConstantsBase name : enumName.getEnumConstants()) {
            if (name.getValue().equals(value)) {
                return name;
            }
            // fields with additional data carry it as "<value>_<data>"
            else if(name.hasAdditionalData() && value.startsWith(name.getValue() + "_")){
                return name;
            }
        }
        return null;
     }
    
    /**
     * Returns the dropdown entry for a stored field string, or null if it is unknown. For
     * "request_headers_x-token" the prefix "request_headers" is 15 characters long, so
     * additional_data is the substring from index 16, "x-token". A bare "request_headers" gives "".
     */
    public static JSONObject getDDfromValue(String value){
        // getByValue resolves both exact field strings and suffixed ones, so a suffixed string
        // maps to its base field here.
        PolicyDirectConstantsBase directEnum = getByValue(value);
        if(directEnum == null){
            return null;
        }
        JSONObject returnJson = directEnum.getAsDropDown();
        if(directEnum != null && directEnum.hasAdditionalData()){
            // Math.min keeps the start index within the string. For a bare "request_headers" the
            // index would be 16 on a 15-character string, and substring would throw without the
            // cap.
            returnJson.put("additional_data", value.substring(Math.min(value.length(), directEnum.getValue().length()+1)));
        }
        return returnJson;
    }
    
}
