// Stand-in for the host's report catalogue reader: a report's row, view rows and input mappings; a view's rule-set, table, graph, popup rows and input mappings.
package com.manageengine.dsp.casb.framework.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportAndViewUtil {
    public static Map<String, Object> getallViewRelatedRow(Long viewID) throws Exception {
        Map<String, Object> rows = new HashMap<>();
        rows.put("RULESET_MAPPPING_ROW", first("DspReportViewRuleSet", "REPORT_VIEW_ID", viewID));
        rows.put("GRAPH_VIEW_ROW", first("DspReportGraphView", "REPORT_VIEW_ID", viewID));
        rows.put("TABLE_VIEW_ROW", first("DspReportTableView", "REPORT_VIEW_ID", viewID));
        rows.put("POPUP_VIEW_ROW", first("DspReportPopupView", "REPORT_VIEW_ID", viewID));
        rows.put("VIEW_INPUT_MAPPING", inputMapping("DspReportViewInputMapping", "REPORT_VIEW_ID", viewID));
        return rows;
    }

    public static Map<String, Object> getallReportsRelatedRow(Long reportID) throws Exception {
        Row report = first("DspReports", "REPORT_ID", reportID);
        if (report == null) {
            throw new Exception("No report with id " + reportID);
        }
        Map<Long, Row> views = new LinkedHashMap<>();
        for (Row view : rows("DspReportViews", "REPORT_ID", reportID, "PRIORITY")) {
            views.put((Long) view.get("REPORT_VIEW_ID"), view);
        }
        Map<String, Object> rows = new HashMap<>();
        rows.put("REPROT_ROW", report);
        rows.put("REPROT_VIEW_ROWS", views);
        rows.put("REPROT_INPUT_MAPPING", inputMapping("DspReportInputMapping", "REPORT_ID", reportID));
        return rows;
    }

    /** Input row -> its mapping row, in the mapping's PRIORITY_ORDER. */
    private static Map<Row, Row> inputMapping(String table, String column, Long id) throws Exception {
        Map<Row, Row> mapping = new LinkedHashMap<>();
        for (Row map : rows(table, column, id, "PRIORITY_ORDER")) {
            mapping.put(first("DspReportInputs", "REPORT_INPUT_ID", map.get("REPORT_INPUT_ID")), map);
        }
        return mapping;
    }

    private static Row first(String table, String column, Object value) throws Exception {
        List<Row> rows = rows(table, column, value, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<Row> rows(String table, String column, Object value, String order) throws Exception {
        List<Row> rows = new ArrayList<>();
        DBUtils.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getRows(table).forEachRemaining(rows::add);
        if (order != null) {
            rows.sort(Comparator.comparing(r -> ((Number) r.get(order)).longValue()));
        }
        return rows;
    }
}
