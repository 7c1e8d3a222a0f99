// Stand-in for the host's report catalogue reader: the rows related to a report or a view (none yet).
package com.manageengine.dsp.casb.framework.reports;

import java.util.HashMap;
import java.util.Map;

public class ReportAndViewUtil {
    public static Map<String, Object> getallViewRelatedRow(Long viewID) throws Exception {
        return new HashMap<>();
    }

    public static Map<String, Object> getallReportsRelatedRow(Long reportID) throws Exception {
        return new HashMap<>();
    }
}
