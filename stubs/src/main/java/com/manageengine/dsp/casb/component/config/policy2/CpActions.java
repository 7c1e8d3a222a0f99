// Stand-in for the host's policy action names: the i18n key of an action's UI name.
package com.manageengine.dsp.casb.component.config.policy2;

public class CpActions {
    private static final CpActions INSTANCE = new CpActions();

    public static CpActions getInstance() {
        return INSTANCE;
    }

    public String getActionUIName(String action) {
        return "dsp.cp.policy.action." + action;
    }
}
