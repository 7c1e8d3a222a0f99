/*
 * Reads report navigation data from the database. getCategoriesList runs one joined query over a
 * sub-tab's categories, their report mappings and the reports table. It then regroups the flat
 * result into a JSON array of categories, each carrying its report list, by filtering the same
 * DataObject in memory. getSubTabsDefaultReport looks up the default report configured for a
 * sub-tab, with -1 meaning none.
 */
package com.me.dsp.casb.op.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbReportUtil {

    public static JSONArray getCategoriesList(Long tabID) throws Exception {
        JSONArray categoryList = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("DspCasbReportCategories", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
        // The sub-tab filter is attached to this inner join instead of being set as the query
        // criteria; categories of other sub-tabs and categories with no mapping rows are left out
        // of the result.
        Join join = new Join("DspCasbReportCategories", "DspCasbReportCategoryMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
        join.setCriteria(criteria);
        // A second inner join keeps only mappings whose report exists in DspReports, so each
        // mapping row in the result has a matching report row.
        Join reportJoin = new Join("DspCasbReportCategoryMapping", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        // Selecting all columns brings every joined table's rows into the DataObject, which the
        // loops below then read table by table.
        Column column = Column.getColumn(null, "*");
        SortColumn mappingPriorityColumn = new SortColumn(Column.getColumn("DspCasbReportCategoryMapping", "PRIORITY_ORDER"), Boolean.TRUE);
        SortColumn reportIdColumn = new SortColumn(Column.getColumn("DspCasbReportCategoryMapping", "REPORT_ID"), Boolean.TRUE);
        SortColumn categoryPriorityColumn = new SortColumn(Column.getColumn("DspCasbReportCategories", "PRIORITY_ORDER"), Boolean.TRUE);
        // The sort is mapping priority, then category priority, then report ID.
        ArrayList<SortColumn> sortList = new ArrayList<SortColumn>();
        sortList.add(mappingPriorityColumn);
        sortList.add(categoryPriorityColumn);
        sortList.add(reportIdColumn);
        SelectQuery sq = new SelectQueryImpl(new Table("DspCasbReportCategories"));
        sq.addJoin(join);
        sq.addJoin(reportJoin);
        sq.addSelectColumn(column);
        sq.addSortColumns(sortList);
        DataObject dObj = DBUtils.getPersistence().get(sq);
        // An empty query result returns an empty array, not null.
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("DspCasbReportCategories");
            while (rows.hasNext()) {
                JSONObject categoryMap = new JSONObject();
                Row row = rows.next();
                categoryMap.put("CATEGORY_ID", row.get("CATEGORY_ID"));
                categoryMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
                categoryMap.put("EXPAND_HEADER", row.get("EXPAND_HEADER"));
                categoryMap.put("HAS_ROUTE", row.get("HAS_ROUTE"));
                categoryMap.put("PRIORITY_ORDER", row.get("PRIORITY_ORDER"));
                categoryMap.put("SUB_LINK", row.get("SUB_LINK"));
                categoryMap.put("SUB_TAB_ID", row.get("SUB_TAB_ID"));
                // Mapping rows are picked out of the already fetched DataObject by category ID, so
                // no further query runs per category; the criteria variable is reused for each
                // lookup.
                criteria = new Criteria(Column.getColumn("DspCasbReportCategoryMapping", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL);
                Iterator<Row> referenceRowList = dObj.getRows("DspCasbReportCategoryMapping", criteria);
                JSONArray reportList = new JSONArray();
                while (referenceRowList.hasNext()) {
                    JSONObject reportMap = new JSONObject();
                    Row referenceRow = referenceRowList.next();
                    reportMap.put("REPORT_ID", referenceRow.get("REPORT_ID"));
                    reportMap.put("IS_CUSTOM_VIEW", referenceRow.get("IS_CUSTOM_VIEW"));
                    reportMap.put("REPORT_CATEGORY_ID", referenceRow.get("REPORT_CATEGORY_ID"));
                    reportMap.put("PRIORITY_ORDER", referenceRow.get("PRIORITY_ORDER"));
                    reportMap.put("SUB_LINK", referenceRow.get("SUB_LINK"));
                    criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), referenceRow.get("REPORT_ID"), QueryConstants.EQUAL);
                    // The display name comes from the report's DspReports row in the same
                    // DataObject; a mapping without that row is dropped from the list instead of
                    // being added without a name.
                    Row reportRow = dObj.getRow("DspReports", criteria);
                    if (reportRow != null) {
                        reportMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
                        reportList.put(reportMap);
                    }
                }
                // A category whose mappings were all dropped still appears, with an empty
                // REPORT_LIST.
                categoryMap.put("REPORT_LIST", reportList);
                categoryList.put(categoryMap);
            }
        }
        return categoryList;
    }

    public static Long getSubTabsDefaultReport(Long tabID) throws Exception {
        // Stays -1 when no row matches the sub-tab.
        Long reportID = -1L;
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSubTabsDefaultReport", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
        Column column = Column.getColumn(null, "*");
        SelectQuery sq = new SelectQueryImpl(new Table("DspCasbSubTabsDefaultReport"));
        sq.addSelectColumn(column);
        sq.setCriteria(criteria);
        DataObject dObj = DBUtils.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            // If several rows match, only the row getRow returns is used; REPORT_ID is cast to
            // Long, so that column must hold a Long.
            Row row = dObj.getRow("DspCasbSubTabsDefaultReport");
            if (row != null) {
                reportID = (Long) row.get("REPORT_ID");
            }
        }
        return reportID;
    }
}
