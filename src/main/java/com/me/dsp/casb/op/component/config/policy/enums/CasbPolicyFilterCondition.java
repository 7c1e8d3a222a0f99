/*
 * Defines how a policy filter combines its conditions: all, any or advanced, each paired with an
 * i18n key and the integer stored in FILTER_CONDITION. getListForUI turns every constant, in
 * declaration order, into a dropdown object of localized label and value, and getByValue maps a
 * stored integer back to its constant.
 */
package com.me.dsp.casb.op.component.config.policy.enums;

import com.manageengine.dsp.casb.utils.CasbClientUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CasbPolicyFilterCondition {
    AND("dsp.cp.policy.profile.condition.all_condition", 3),
    OR("dsp.cp.policy.profile.condition.any_condition", 4),
    ADVANCED("dsp.cp.policy.profile.condition.advanced", 2);

    private String display_text;
    private Integer value;

    CasbPolicyFilterCondition(String text, Integer value) {
        this.display_text = text;
        this.value = value;
    }

    public static JSONArray getListForUI() {
        JSONArray local_list = new JSONArray();
        for (CasbPolicyFilterCondition item : CasbPolicyFilterCondition.values()) {
            local_list.put(item.getAsDropDown());
        }
        return local_list;
    }

    /**
     * Linear scan over all constants; an integer no constant carries, such as 1, returns null, so
     * callers must check.
     */
    public static CasbPolicyFilterCondition getByValue(int value) {
        for (CasbPolicyFilterCondition item : CasbPolicyFilterCondition.values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }

    public JSONObject getAsDropDown() {
        return CasbClientUtils.getDropdownObj(getDisplayText(), getValue());
    }

    public String getDisplayText() {
        // display_text holds the i18n key, not the label, and it is looked up through I18NUtils on
        // every call.
        return I18NUtils.getInstance().getString(this.display_text);
    }

    public int getValue() {
        return this.value;
    }
}
