/*
 * Implements the crunch utility interface with two pass-throughs: crunch forwards every argument
 * unchanged to CasbZCrunchUtil.crunch, and getReportGraph has the given dashboard report view
 * build its graph from the custom criteria and graph object.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.framework.dashboard.CasbFWDashboardReportView;
import com.manageengine.dsp.casb.utils.CasbZCrunchUtil;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpCrunchUtilBase;
import com.manageengine.dsp.framework.objects.graph.GraphObject;

import java.util.HashMap;
import java.util.List;

public class AdapterCpCrunchUtilOp implements AdapterCpCrunchUtilBase {
    public void crunch(Long sourceId,List<String> tableList, String crunchTableName,String dataSource, String groupBy,Long from, Long to,Long ucTypeFixedID, Long cvId) throws Exception {
        CasbZCrunchUtil.crunch(sourceId,tableList, crunchTableName,dataSource, groupBy,from, to,ucTypeFixedID,cvId);
    }

    public HashMap<String, Object> getReportGraph(CasbFWDashboardReportView casbFWDashboardReportView, HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
        // Exceptions from the report view reach the caller unchanged.
        return casbFWDashboardReportView.getReportGraph(customCriteria, graphObject);
    }
}
