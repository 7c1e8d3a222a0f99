// Stand-in for the host's crunch adapter contract: what the module's AdapterCpCrunchUtilOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

import com.manageengine.dsp.casb.framework.dashboard.CasbFWDashboardReportView;
import com.manageengine.dsp.framework.objects.graph.GraphObject;
import java.util.HashMap;
import java.util.List;

public interface AdapterCpCrunchUtilBase {
    void crunch(Long sourceId, List<String> tableList, String crunchTableName, String dataSource, String groupBy, Long from, Long to, Long ucTypeFixedID, Long cvId) throws Exception;

    HashMap<String, Object> getReportGraph(CasbFWDashboardReportView casbFWDashboardReportView, HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception;
}
