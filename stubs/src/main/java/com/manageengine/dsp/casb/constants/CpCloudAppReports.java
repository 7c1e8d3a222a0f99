// Stand-in for the host's cloud app report list: the dropdown of crunch-by report types.
package com.manageengine.dsp.casb.constants;

import org.json.JSONArray;

public class CpCloudAppReports {
    public static JSONArray getDropdownArray() {
        return new JSONArray();
    }
}
