// Stand-in for the host's dashboard report view: dashboards are the host's, here a graph is an empty map.
package com.manageengine.dsp.casb.framework.dashboard;

import com.manageengine.dsp.framework.objects.graph.GraphObject;
import java.util.HashMap;

public class CasbFWDashboardReportView {
    public HashMap<String, Object> getReportGraph(HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
        return new HashMap<>();
    }
}
