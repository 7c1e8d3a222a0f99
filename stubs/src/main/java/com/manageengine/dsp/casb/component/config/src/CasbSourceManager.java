// Stand-in for the host's source manager: source ids of the configured gateways; a gateway's source (DspSources), its CASB source row (DspCasbSource) and credentials (DspCredentials) saved and read back.
package com.manageengine.dsp.casb.component.config.src;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CasbSourceManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static List<Long> getAllSourceIds() {
        return Arrays.asList(WebGatewayManager.getConfiguredServerIds());
    }

    /** One section per table, <table>_JSON, keys the lower-case column names; absent rows give no section. */
    public static JSONObject getSourceDetails(Long sourceId) throws Exception {
        JSONObject details = new JSONObject();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String table : new String[]{"DspSources", "DspCasbSource", "DspCredentials"}) {
                try (PreparedStatement ps = RelationalAPI.prepare(c, "SELECT * FROM " + table + " WHERE SOURCE_ID = ?", List.of(sourceId)); ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    if (rs.next()) {
                        JSONObject section = new JSONObject();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            section.put(md.getColumnName(i).toLowerCase(), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
                        }
                        details.put(table + "_JSON", section);
                    }
                }
            }
        }
        return details;
    }

    /** Saves a web gateway source; with IS_AUTHENTICATION_REQUIRED its credentials too (OTHER_INFO: an object, {} when absent). */
    public static void addORUpdateSource(JSONObject sourceDetail) throws Exception {
        Long sourceId = sourceDetail.getLong("SOURCE_ID");
        boolean authReq = sourceDetail.optBoolean("IS_AUTHENTICATION_REQUIRED", false);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            update(c, "INSERT INTO DspSources (SOURCE_ID, SOURCE_NAME, SOURCE_TYPE_ID) SELECT ?, ?, SOURCE_TYPE_ID FROM DspSourceTypes WHERE SOURCE_TYPE = 2"
                    + " ON CONFLICT (SOURCE_ID) DO UPDATE SET SOURCE_NAME = EXCLUDED.SOURCE_NAME", sourceId, sourceDetail.getString("SOURCE_NAME"));
            update(c, "INSERT INTO DspCasbSource (SOURCE_ID, IS_AUTHENTICATION_REQUIRED) VALUES (?, ?) ON CONFLICT (SOURCE_ID) DO UPDATE SET IS_AUTHENTICATION_REQUIRED = EXCLUDED.IS_AUTHENTICATION_REQUIRED", sourceId, authReq);
            if (authReq) {
                JSONObject otherInfo = sourceDetail.optJSONObject("OTHER_INFO");
                update(c, "INSERT INTO DspCredentials (SOURCE_ID, USER_NAME, PASSWORD, OTHER_INFO) VALUES (?, ?, ?, ?) ON CONFLICT (SOURCE_ID) DO UPDATE SET USER_NAME = EXCLUDED.USER_NAME, PASSWORD = EXCLUDED.PASSWORD, OTHER_INFO = EXCLUDED.OTHER_INFO",
                        sourceId, sourceDetail.optString("USER_NAME", null), sourceDetail.optString("PASSWORD", null), otherInfo == null ? "{}" : otherInfo.toString());
            }
        }
        LOGGER.info("CasbSourceManager - addORUpdateSource - " + sourceId);
    }

    private static void update(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, Arrays.asList(params))) {
            ps.executeUpdate();
        }
    }
}
