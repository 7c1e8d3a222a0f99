// Stand-in for the host's CASB query helper: the generated key a UVH pattern names, as the framework's UVH registry gives it.
package com.manageengine.dsp.casb.utils;

import com.manageengine.dsp.framework.utils.query.DBObjectUtil;

public class CasbQueryUtil {
    public static Long getUVHValues(String table, String pattern) {
        return DBObjectUtil.getUVHValues(table, pattern);
    }
}
