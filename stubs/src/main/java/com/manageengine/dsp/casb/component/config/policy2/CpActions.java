// Stand-in for the host's policy action names: an action's UI name from CpActions (the name itself when unknown).
package com.manageengine.dsp.casb.component.config.policy2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

public class CpActions {
    private static final CpActions INSTANCE = new CpActions();

    public static CpActions getInstance() {
        return INSTANCE;
    }

    public String getActionUIName(String action) {
        try {
            Row row = CommonDBUtils.optDataFirstRow("CpActions", new Criteria(Column.getColumn("CpActions", "ACTION_NAME"), action, 0));
            return row == null ? action : row.getString("ACTION_UI_NAME");
        } catch (Exception ex) {
            throw new IllegalStateException("CpActions " + action, ex);
        }
    }
}
