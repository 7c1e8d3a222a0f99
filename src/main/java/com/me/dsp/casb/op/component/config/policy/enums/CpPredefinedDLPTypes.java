/*
 * Names the predefined DLP types by lowercase string key and ties each one to its filter category:
 * four fall under PREDEFINED_DLP_CONTROL and the audit one under PREDEFINED_AUDIT_ACTIONS.
 * getByValue maps a key back to its constant, and getParamsForDlpType supplies the blank parameter
 * JSON that a UI form starts from. Each blank form pairs a text field, set to an empty string,
 * with a *_cond_type dropdown object built from a localized label and a fixed value.
 */
package com.me.dsp.casb.op.component.config.policy.enums;

import com.manageengine.dsp.casb.utils.CasbClientUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONObject;

public enum CpPredefinedDLPTypes {
    BLOCK_FILE_UPLOAD("blockfileupload",CpFilterTypeCategories.PREDEFINED_DLP_CONTROL),
    LOGIN_CONTROL("logincontrol",CpFilterTypeCategories.PREDEFINED_DLP_CONTROL),
    MAIL_CONTROL("mailcontrol",CpFilterTypeCategories.PREDEFINED_DLP_CONTROL),
    MESSAGE_CONTROL("messagecontrol",CpFilterTypeCategories.PREDEFINED_DLP_CONTROL),
    AUDIT_ACTIONS("auditactions",CpFilterTypeCategories.PREDEFINED_AUDIT_ACTIONS);

    String dlpType;
    CpFilterTypeCategories dlpTypeCategory;

    CpPredefinedDLPTypes(String dlp_type, CpFilterTypeCategories originCategory){
        this.dlpType=dlp_type;
        this.dlpTypeCategory=originCategory;
    }
    public JSONObject getParamsForDlpType() {
        // Only login, mail and message control have parameter forms; BLOCK_FILE_UPLOAD and
        // AUDIT_ACTIONS fall to default and return null.
        switch (this) {
            case LOGIN_CONTROL:
                return getEmptyLoginControlParamsJsonForUI();
            case MAIL_CONTROL:
                return getEmptyMailControlParamsJsonForUI();
            case MESSAGE_CONTROL:
                return getEmptyMsgControlParamsJsonForUI();
            default:
                return null;
        }
    }

    public static CpPredefinedDLPTypes getByValue(String dlpType) {
        for (CpPredefinedDLPTypes item : CpPredefinedDLPTypes.values()) {
            // The comparison ignores case, so "MailControl" finds MAIL_CONTROL. A null argument
            // matches no constant and, like an unknown key, yields null.
            if (item.dlpType.equalsIgnoreCase(dlpType)) {
                return item;
            }
        }
        return null;
    }

    public static JSONObject getEmptyLoginControlParamsJsonForUI(){
        JSONObject empty_params=new JSONObject();

        // The dropdown starts on the contains operator. Its value "contains" is fixed, while only
        // its label is translated.
        empty_params.put("username_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.contains"),
                        "contains"));
        empty_params.put("username","");
        return empty_params;
    }

    public static JSONObject getEmptyMsgControlParamsJsonForUI(){
        JSONObject empty_params=new JSONObject();
        empty_params.put("chat_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.contains"),
                        "contains"));
        empty_params.put("chat","");
        return empty_params;
    }

    /**
     * From, to and body each get a condition dropdown plus an empty text value. Attachment gets
     * only a condition, defaulting to is_present, with no text field.
     */
    public static JSONObject getEmptyMailControlParamsJsonForUI(){
        JSONObject empty_params=new JSONObject();
        empty_params.put("from_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.anyone"),
                        "Anyone"));
        empty_params.put("from","");
        empty_params.put("to_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.anyone"),
                        "Anyone"));
        empty_params.put("to","");
        empty_params.put("body_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.risk_analysis.reports.all_data"),
                        "Anyone"));
        empty_params.put("body","");

        empty_params.put("attachment_cond_type",
                CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("cp.op.server.policy.mail_control.attachment.attached"),
                        "is_present"));
        return empty_params;
    }
}
