// Stand-in for the host's cloud app report list: the dropdown of crunch-by report types, in crunch-by id order (1-based).
package com.manageengine.dsp.casb.constants;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CpCloudAppReports {
    APPLICATIONS("Cloud applications"), CATEGORIES("Categories");

    private final String displayName;

    CpCloudAppReports(String displayName) {
        this.displayName = displayName;
    }

    public static JSONArray getDropdownArray() {
        JSONArray array = new JSONArray();
        for (CpCloudAppReports report : values()) {
            array.put(new JSONObject().put("value", report.ordinal() + 1).put(CasbCloudappConstants.OBJECT_NAME.toString(), report.displayName));
        }
        return array;
    }
}
