// Stand-in for the host's JSON helpers: converts maps and lists to org.json objects and back.
package com.manageengine.dsp.casb.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class CasbJsonUtils {
    public static JSONObject mapToJson(Map<?, ?> map) {
        return new JSONObject(map);
    }

    public static JSONArray listToJson(List<?> list) {
        return new JSONArray(list);
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        return new HashMap<>(json.toMap());
    }
}
