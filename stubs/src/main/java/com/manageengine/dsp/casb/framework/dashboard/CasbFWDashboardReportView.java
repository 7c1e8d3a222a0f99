// Stand-in for the host's dashboard report view: dashboards are the host's, here a graph request is logged and answered with an empty map.
package com.manageengine.dsp.casb.framework.dashboard;

import com.manageengine.dsp.framework.objects.graph.GraphObject;
import java.util.HashMap;
import java.util.logging.Logger;

public class CasbFWDashboardReportView {
    public HashMap<String, Object> getReportGraph(HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
        Logger.getLogger("CPLogger").info("CasbFWDashboardReportView - getReportGraph " + customCriteria);
        return new HashMap<>();
    }
}
