/*
 * Lists the kinds of policy filter profile, each with an i18n label key, an integer code and a
 * flag for whether it is predefined. The codes do not follow declaration order (1, 3, 2).
 * getByValue finds a constant by its code and returns null when none matches.
 */
package com.me.dsp.casb.op.component.config.policy.enums;

import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

public enum CpFilterTypeCategories {
    PREDEFINED_DLP_CONTROL("dsp.cp.policy.profile.profile_type.predefined_filter",1, true),
    PREDEFINED_AUDIT_ACTIONS("dsp.cp.policy.profile.profile_type.predefined_filter_audit",3, true),
    CUSTOM_FILTER("dsp.cp.policy.profile.profile_type.custom_filter",2, false),
    ;
    String displayText;
    int value;
    /**
     * Boxed, but always assigned from a primitive in the constructor, so getIsPredefined never
     * returns null.
     */
    Boolean isPredefined;

    CpFilterTypeCategories(String text, int value, boolean isPredefined) {
        this.displayText=text;
        this.value=value;
        this.isPredefined=isPredefined;
    }
    public String getDisplayText() {
        return I18NUtils.getInstance().getString(this.displayText);
    }

    public int value() {
        return value;
    }

    public Boolean getIsPredefined() {
        return isPredefined;
    }

    public static CpFilterTypeCategories getByValue(int value) {
        for(CpFilterTypeCategories item : CpFilterTypeCategories.values()) {
            if(item.value == value) {
                return item;
            }
        }
        return null;
    }
}
