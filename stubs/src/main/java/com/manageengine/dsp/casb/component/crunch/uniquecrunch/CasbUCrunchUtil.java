// Stand-in for the host's unique crunch tables: creates them from CasbUCrunchTemplate and records them in CasbUniqueCrunchTable, and finds the latest one.
package com.manageengine.dsp.casb.component.crunch.uniquecrunch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

public class CasbUCrunchUtil {
    public static String createUniqueCrunchTable(String prefix, Long sourceId, Long crunchById, Long crunchTypeId, Long timeFloor) throws Exception {
        String tableName = CasbCommonUtils.mergeBy_(prefix, sourceId, crunchById, crunchTypeId, timeFloor);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + tableName + " (LIKE CasbUCrunchTemplate INCLUDING ALL)");
        }
        Row row = new Row("CasbUniqueCrunchTable");
        row.set("TABLE_NAME", tableName);
        row.set("TABLE_PREFIX", prefix);
        row.set("SOURCE_ID", sourceId);
        row.set("UNIQUE_CRUNCH_BY_ID", crunchById);
        row.set("UNIQUE_CRUNCH_TYPE_ID", crunchTypeId);
        row.set("TIME_FLOOR", timeFloor);
        DataObject dObj = new WritableDataObject();
        dObj.addRow(row);
        DBUtils.getPersistence().add(dObj);
        return tableName;
    }

    /** The recorded table of the latest time floor for the prefix, source, crunch type and crunch-by; "" when none. */
    public static String getLatestUCrunchTable(String prefix, Long sourceId, Long crunchTypeId, Long crunchById) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = RelationalAPI.prepare(connection, "SELECT TABLE_NAME FROM CasbUniqueCrunchTable WHERE TABLE_PREFIX = ? AND SOURCE_ID = ? AND UNIQUE_CRUNCH_TYPE_ID = ?"
                        + " AND UNIQUE_CRUNCH_BY_ID = ? ORDER BY TIME_FLOOR DESC LIMIT 1", Arrays.asList(prefix, sourceId, crunchTypeId, crunchById));
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : "";
        }
    }
}
