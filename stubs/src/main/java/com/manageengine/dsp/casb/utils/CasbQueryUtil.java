// Stand-in for the host's CASB query helper: reads the generated key a UVH pattern names from table UVHValues.
package com.manageengine.dsp.casb.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

public class CasbQueryUtil {
    public static Long getUVHValues(String table, String pattern) {
        try {
            DataObject dObj = DBUtils.getPersistence().get("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, 0));
            return dObj.isEmpty() ? null : ((Number) dObj.getFirstRow("UVHValues").get("GEN_VALUE")).longValue();
        } catch (Exception ex) {
            throw new IllegalStateException("UVH pattern " + pattern, ex);
        }
    }
}
