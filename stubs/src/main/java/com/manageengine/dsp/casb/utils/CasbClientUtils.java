// Stand-in for the host's UI helpers: builds a dropdown entry (display name, value, extra infos).
package com.manageengine.dsp.casb.utils;

import org.json.JSONObject;

public class CasbClientUtils {
    public static JSONObject getDropdownObj(Object name, Object value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    public static JSONObject getDropdownObj(Object name, Object value, JSONObject extraInfos) {
        return getDropdownObj(name, value).put("extra_infos", extraInfos);
    }
}
