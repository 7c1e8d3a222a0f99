// Stand-in for the host's app review manager: reputation constants, marks running reviews in CASBDomainsReviewList as failed, and records a review's domains (CASBDomainsReview, threat data of each) and its status.
package com.manageengine.dsp.casb.component.config.aa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import org.json.JSONObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    public static final int BASE_REPUTATION = 50;
    public static final int UNKNOWN_REPUTATION = -1;
    public static final Integer UNKNOWN_CATEGORY = -1;

    public static void setRunningReviewsAsFailed() {
        try {
            UpdateQuery query = new UpdateQueryImpl("CASBDomainsReviewList");
            query.setCriteria(new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_STATUS"), "RUNNING", 0));
            query.setUpdateColumn("REVIEW_STATUS", "FAILED");
            query.setUpdateColumn("FAILURE_REASON", "Server restarted while the review was running");
            DBUtils.getPersistence().update(query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /** domains: comma-separated "name" or "name:ip"; each gets a CASBDomainsReview row of the review with its category and reputation, then the review is marked SUCCESS. */
    public static void recordReview(String domains, Long reviewId, String reviewType) throws Exception {
        AdapterThreatFeedsBase threat = (AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String entry : domains.split(",")) {
                String[] nameIp = entry.trim().split(":", 2);
                JSONObject data = threat.getThreatDataFor(nameIp[0]);
                update(c, "INSERT INTO CASBDomainsReview (REVIEW_ID, SERVICE_NAME, SERVICE_IP, PRIMARY_CATEGORY, REPUTATION) VALUES (?, ?, ?, ?, ?)",
                        reviewId, nameIp[0], nameIp.length > 1 ? nameIp[1] : "-", data.optInt("PRIMARY_CATEGORY", UNKNOWN_CATEGORY), data.optInt("REPUTATION", UNKNOWN_REPUTATION));
            }
            update(c, "INSERT INTO CASBDomainsReviewList (REVIEW_ID, REVIEW_TYPE, REVIEW_STATUS, START_TIME) VALUES (?, ?, 'SUCCESS', ?) ON CONFLICT (REVIEW_ID) DO UPDATE SET REVIEW_STATUS = 'SUCCESS'",
                    reviewId, reviewType, System.currentTimeMillis());
        }
    }

    private static void update(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, Arrays.asList(params))) {
            ps.executeUpdate();
        }
    }
}
