// Stand-in for the host's app review manager: reputation constants, and marks running reviews in CASBDomainsReviewList as failed.
package com.manageengine.dsp.casb.component.config.aa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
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
}
