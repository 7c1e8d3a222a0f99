/*
 * Wraps one report-view row together with its related graph, table, popup, rule-set and input
 * rows, and turns request JSON into query criteria, rendered data or exported files. A request
 * enters through getViewData, getViewDataAsRawFormat or exportViewData, which branch on the view's
 * return type. constructCriteriaFromJSON converts the request's search, filter, sort, paging and
 * input sections into a map keyed by ${...} placeholders, and a type-specific step fills in
 * defaults. The view's custom query then produces rows or chart data, returned either raw or
 * shaped into front-end table and Highcharts structures. The request JSON is kept in dataMap by
 * the criteria step and read back when export headers are built, so criteria construction must
 * come before getExportParams.
 */
package com.me.dsp.casb.op.framework.reports;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.time.CasbDateFormat;
import com.manageengine.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.manageengine.dsp.casb.framework.reports.ReportAndViewUtil;
import com.manageengine.dsp.casb.utils.CasbJsonUtils;
import com.manageengine.dsp.casb.utils.CasbTimeUtil;
import com.manageengine.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.component.rules.RulesManager;
import com.manageengine.dsp.framework.component.technician.TechnicianHandler;
import com.manageengine.dsp.framework.constants.ReportViewConstants;
import com.manageengine.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.manageengine.dsp.framework.objects.datatable.export.ExportParams;
import com.manageengine.dsp.framework.objects.datatable.query.DataTableQuery;
import com.manageengine.dsp.framework.objects.graph.GraphObject;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloneable through a shallow copy: clones share the report, the rows and the input list, while
 * reassigning userID, tableList or dataMap on one copy leaves the others unchanged.
 */
public class CasbFWReportView implements Cloneable {

    protected static final Logger LOGGER = Logger.getLogger("CPLogger");
    private final CasbFWReport report;
    private final Long viewID;
    private final Row reportViewRow;
    /**
     * The graph, table and popup rows may each be null; their presence decides isGraphView,
     * isTableView and isPopUpView and the null-guarded ID getters below.
     */
    private Row graphViewRow;
    private Row tableViewRow;
    private Row popUpViewRow;
    private Row ruleSetMappingRow;
    /**
     * Built once in the constructor from the view-input mapping; each entry holds the input row's
     * type, class name, ids and priority, plus the mapping's parsed DEFAULT_VALUE and CUSTOM_VALUE
     * JSON.
     */
    private List<Map<String, Object>> viewInputList;
    /**
     * Optional per-user context: when it is null, constructCriteriaForTable falls back to 1 for
     * column return types, while the other table and graph lookups receive it unchanged.
     */
    private Long userID;
    private JSONArray tableList;

    /**
     * Fails fast when RETURN_TYPE is null, since the single-argument data and export dispatchers
     * branch on it; all related rows are loaded in one lookup keyed by the view ID.
     */
    public CasbFWReportView(Row reportViewRow, CasbFWReport report) throws Exception {
        this.report = report;
        this.reportViewRow = reportViewRow;
        this.viewID = (Long) reportViewRow.get("REPORT_VIEW_ID");
        Long returnType = (Long) reportViewRow.get("RETURN_TYPE");
        if (returnType == null) {
            throw new Exception("Return type is Empty");
        }
        Map<String, Object> allViewRelatedRow = ReportAndViewUtil.getallViewRelatedRow(viewID);
        this.ruleSetMappingRow = (Row) allViewRelatedRow.get("RULESET_MAPPPING_ROW");
        this.graphViewRow = (Row) allViewRelatedRow.get("GRAPH_VIEW_ROW");
        this.tableViewRow = (Row) allViewRelatedRow.get("TABLE_VIEW_ROW");
        this.popUpViewRow = (Row) allViewRelatedRow.get("POPUP_VIEW_ROW");
        Map<Row, Row> viewInputMapping = (Map<Row, Row>) allViewRelatedRow.get("VIEW_INPUT_MAPPING");
        // The input list is derived eagerly, so viewInputList and getReportInputList need no
        // further lookup.
        this.viewInputList = getViewInputList(viewInputMapping);
    }
    /**
     * Request JSON last passed to constructCriteriaFromJSON; getExportParams reads it to build
     * additional export headers, so it stays null until a criteria build has run.
     */
    private JSONObject dataMap = null;

    protected JSONObject getDataMap() {
        return dataMap;
    }

    private void setDataMap(JSONObject dataMap) {
        this.dataMap = dataMap;
    }

    public final CasbFWReport report() {
        return this.report;
    }

    public final Row reportViewRow() {
        return this.reportViewRow;
    }

    public final Row graphViewRow() {
        return this.graphViewRow;
    }

    public final Row tableViewRow() {
        return this.tableViewRow;
    }

    public final Row popUpViewRow() {
        return this.popUpViewRow;
    }

    public final Row ruleSetMappingRow() {
        return this.ruleSetMappingRow;
    }

    /**
     * Report-level properties are delegated to the owning report rather than read from the view
     * row.
     */
    public Long getReportID() {
        return this.report().reportID();
    }

    public String getReportName() {
        return this.report().reportName();
    }

    public String getReportDisplayName() {
        return this.report().reportDisplayName();
    }

    public String getReportDescription() {
        return this.report().descrpition();
    }

    public Boolean getIsCustomReport() {
        return report().isCustomeReport();
    }

    public Long getViewID() {
        return this.viewID;
    }

    /**
     * The flags and identity values below are read straight from the report-view row on each call.
     */
    public Boolean getIsCustomView() {
        return (Boolean) reportViewRow().get("IS_CUSTOM_VIEW");
    }

    public Long getViewReturnType() {
        return (Long) reportViewRow().get("RETURN_TYPE");
    }

    public Long getCvID() {
        return (Long) reportViewRow().get("CV_ID");
    }

    public String getViewName() {
        return (String) reportViewRow().get("REPORT_VIEW_NAME");
    }

    public String getViewDisplayName() {
        return (String) reportViewRow().get("REPORT_VIEW_DISPLAY_NAME");
    }

    public String getViewDescription() {
        return (String) reportViewRow().get("DESCRIPTION");
    }

    public Long getPriority() {
        return (Long) reportViewRow().get("PRIORITY");
    }

    public String getGroupBy() {
        return (String) reportViewRow().get("GROUP_BY");
    }

    public Long getViewSize() {
        // Defaults to 2 when VIEW_SIZE is unset; the value is copied into both table and graph
        // responses as viewSize.
        return reportViewRow().get("VIEW_SIZE") == null ? 2 : (Long) reportViewRow().get("VIEW_SIZE");
    }

    public Long getRuleSetId() {
        // The rule-set, table, graph and popup IDs return null when the matching row is absent,
        // and callers treat that as not configured; for example, constructCriteriaFromJSON adds
        // rule-set criteria only for a non-null ID.
        return ruleSetMappingRow() == null ? null : (Long) ruleSetMappingRow().get("RULE_SET_ID");
    }

    public Long getTableID() {
        return tableViewRow() == null ? null : (Long) tableViewRow().get("TABLE_ID");
    }

    public Long getGraphID() {
        return graphViewRow() == null ? null : (Long) graphViewRow().get("GRAPH_ID");
    }

    public Long getPopupViewID() {
        return popUpViewRow() == null ? null : (Long) popUpViewRow().get("POPUP_VIEW_ID");
    }

    public boolean isDefaultTableView() {
        // A missing table row counts as not default; the graph variant below behaves the same way.
        return tableViewRow() == null ? Boolean.FALSE : (Boolean) tableViewRow().get("IS_DEFAULT_VIEW");
    }

    public boolean isDefaultGraphView() {
        return graphViewRow() == null ? Boolean.FALSE : (Boolean) graphViewRow().get("IS_DEFAULT_VIEW");
    }

    private boolean isTableView() {
        return tableViewRow() != null;
    }

    private boolean isGraphView() {
        return graphViewRow() != null;
    }

    private boolean isPopUpView() {
        return popUpViewRow() != null;
    }

    /**
     * The table flag takes precedence: the graph flag is consulted only when the table view is not
     * default, so a view with neither row reports false.
     */
    public Boolean isDefaultView() {
        Boolean isDefault = isDefaultTableView();
        if (!isDefault) {
            isDefault = isDefaultGraphView();
        }
        return isDefault;
    }

    /**
     * Each call fetches the custom query bound to this view's CV_ID; getReportData, getReportGraph
     * and exportTableData all run through it.
     */
    public DataTableQuery getQueryManager() {
        return DataTableQueryManager.getInstance().getCustomQuery(this.getCvID());
    }

    public List<Map<String, Object>> viewInputList() {
        return viewInputList;
    }

    /**
     * Serialises viewInputList so it can be included as report_input_list in the table and graph
     * responses.
     */
    public JSONArray getReportInputList() {
        return CasbJsonUtils.listToJson(viewInputList());
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setTableList(JSONArray tableList) {
        this.tableList = tableList;
    }

    public Long getUserID() {
        return userID;
    }

    public JSONArray getTableList() {
        return tableList;
    }

    /**
     * Uses the view's stored return type and tags the result with VIEW_ID, so the caller can match
     * responses to views.
     */
    public final JSONObject getViewData(JSONObject jsonData) throws Exception {
        JSONObject viewData = getViewData(jsonData, getViewReturnType());
        viewData.put("VIEW_ID", getViewID());
        return viewData;
    }

    /**
     * Dispatches on the return type to the formatted builders; POPUP_VIEW reuses the table path,
     * and a null or unknown type throws instead of returning an empty object.
     */
    public final JSONObject getViewData(JSONObject jsonData, Long returnType) throws Exception {
        JSONObject responseData = new JSONObject();
        if (returnType == null) {
            throw new Exception("Return type for getViewData is Empty");
        }
        if (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
            responseData = getTableData(jsonData, Boolean.FALSE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
            responseData = getGraphData(jsonData, Boolean.FALSE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
            responseData = getPlainData(jsonData, Boolean.FALSE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
            responseData = getTableData(jsonData, Boolean.FALSE);
        } else {
            throw new Exception("Return type for getViewData is Invalid ->" + returnType);
        }
        return responseData;
    }

    /**
     * Same dispatch as getViewData, but with isRaw true, so query results come back as plain JSON
     * maps without front-end shaping and without the VIEW_ID tag.
     */
    public final JSONObject getViewDataAsRawFormat(JSONObject jsonData) throws Exception {
        return getViewDataAsRawFormat(jsonData, getViewReturnType());
    }

    public final JSONObject getViewDataAsRawFormat(JSONObject jsonData, Long returnType) throws Exception {
        JSONObject responseData = new JSONObject();
        if (returnType == null) {
            throw new Exception("Return type for getViewData is Empty");
        }
        if (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
            responseData = getTableData(jsonData, Boolean.TRUE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
            responseData = getGraphData(jsonData, Boolean.TRUE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
            responseData = getPlainData(jsonData, Boolean.TRUE);
        } else if (returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
            responseData = getTableData(jsonData, Boolean.TRUE);
        } else {
            throw new Exception("Return type for getViewData is Invalid ->" + returnType);
        }
        return responseData;
    }

    /**
     * Builds the table widget payload: column headings and per-user column configuration, a
     * navigation object seeded from the table's paging settings and the row count, action lists,
     * and the rows formatted against the configured columns. Sort and paging values in the request
     * override the navigation defaults.
     */
    protected JSONObject constructEmberTableDetails(JSONObject jsonData, HashMap<String, Object> reportInfo) throws Exception {
        HashMap emberTableDetailsHashMap = new HashMap();
        ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), this.getUserID());
        Row tableRow = FrameworkTableUtil.getTableInfo(this.getTableID());
        Properties navigationProp = null;
        // TotalCount from getTableDataWithCount drives both the navigation and the empty-table
        // flag; it must be an Integer or the cast fails.
        int count = (Integer) reportInfo.get("TotalCount");
        navigationProp = FrameworkTableUtil.getNavigationInfo(this.getTableID(), null, count);
        FrameworkTableUtil.getNavigationActionInfo(this.getTableID(), navigationProp);
        if (jsonData.has("SORT_DATA")) {
            JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
            navigationProp.put("sort_column", sortData.get("SORT_COLUMN").toString());
            // SORT_ORDER true maps to ASC and false to DESC; SORT_COLUMN is stringified whatever
            // its JSON type.
            navigationProp.put("sort_order", sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC");
        }
        if (jsonData.has("PAGE_CRITERIA")) {
            JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
            // rangeValue and startValue must be numeric here because getLong is used, while
            // constructCriteriaFromJSON stringifies the same fields.
            navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
            navigationProp.put("start_value", pageData.getLong("startValue"));
        }
        if (jsonData.has("SEARCH_DATA")) {
            JSONObject searchData = jsonData.getJSONObject("SEARCH_DATA");
            FrameworkTableUtil.getSearchMap(searchData, tableConfigList);
            emberTableDetailsHashMap.put("SEARCH_DATA", searchData);
        }
        // Zero or negative counts mark the table empty and skip row formatting, so tableDataList
        // is present only when at least one row was counted; for example, count 0 gives
        // tableNoData true and no list.
        if (count < 1) {
            emberTableDetailsHashMap.put("tableNoData", true);
        } else {
            emberTableDetailsHashMap.put("tableNoData", false);
            // Rows from reportList are formatted against the user's column configuration, passing
            // the table's SELECTCOLUMN value along.
            emberTableDetailsHashMap.put("tableDataList", FrameworkTableUtil.getConfiguredDataList(tableConfigList,
                    (ArrayList) reportInfo.get("reportList"),
                    tableRow.get("SELECTCOLUMN").toString()));
        }
        emberTableDetailsHashMap.put("table_id", this.getTableID());
        emberTableDetailsHashMap.put("tableHeadingList", tableConfigList);
        emberTableDetailsHashMap.put("navigationObject", navigationProp);
        emberTableDetailsHashMap.put("tableActionList", FrameworkTableUtil.getDataActionsList(this.getTableID()));
        emberTableDetailsHashMap.put("tableMethod", FrameworkTableUtil.getActionsMethodList(this.getTableID()));
        emberTableDetailsHashMap.put("columnConfig", FrameworkTableUtil.getConfiguredColumnList(this.getTableID(), this.getUserID()));
        // popupViewID is included only when a popup view exists; hasPopupView is always set, so
        // the front end can test the flag alone.
        if (getPopupViewID() != null) {
            emberTableDetailsHashMap.put("popupViewID", getPopupViewID());
            emberTableDetailsHashMap.put("hasPopupView", Boolean.TRUE);
        } else {
            emberTableDetailsHashMap.put("hasPopupView", Boolean.FALSE);
        }
        if (getReportInputList() != null) {
            emberTableDetailsHashMap.put("report_input_list", getReportInputList());
        }
        emberTableDetailsHashMap.put("viewSize", getViewSize());
        return CasbJsonUtils.mapToJson(emberTableDetailsHashMap);
    }

    /**
     * Request criteria are built first and table defaults then fill the gaps; the same map feeds
     * the query and afterwards supplies the time-window fields.
     */
    protected JSONObject getTableData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        customCriteria = constructCriteriaForTable(customCriteria);
        if (isRaw) {
            responseData = CasbJsonUtils.mapToJson(getReportData(customCriteria));
        } else {
            responseData = constructEmberTableDetails(jsonData, getReportData(customCriteria));
        }
        // ${TIME_GENERATED}, when present, holds FROM and TO in seconds; both are echoed raw and
        // also formatted in the technician's time zone after multiplying by 1000, so FROM 60 is
        // formatted from 60000 ms.
        HashMap<String, Long> fromAndToTime = (HashMap<String, Long>) customCriteria.get("${TIME_GENERATED}");
        if (fromAndToTime != null) {
            responseData.put("reportsAvailableFrom", fromAndToTime.get("FROM"));
            responseData.put("reportsAvailableTill", fromAndToTime.get("TO"));
            responseData.put("reportsAvailableFromStr", CasbTimeUtil.formatDate(fromAndToTime.get("FROM") * 1000L, CasbTechnicianTimeZone.get(), CasbDateFormat.crunch()));
            responseData.put("reportsAvailableTillStr", CasbTimeUtil.formatDate(fromAndToTime.get("TO") * 1000L, CasbTechnicianTimeZone.get(), CasbDateFormat.crunch()));
        }
        return responseData;
    }

    /**
     * Runs the view query with the criteria and the column list derived from ${COLUMNS};
     * constructEmberTableDetails reads TotalCount and reportList from the returned map.
     */
    protected HashMap<String, Object> getReportData(HashMap<String, Object> customCriteria) throws Exception {
        HashMap<String, Object> returnHashMap = new HashMap();
        returnHashMap = this.getQueryManager().getTableDataWithCount(customCriteria,
                FrameworkTableUtil.getColumeNameList(getColumnNameAsList(customCriteria)));
        return returnHashMap;
    }

    /**
     * Splits the comma-separated ${COLUMNS} value, so "a,b" gives [a, b], but "a, b" keeps the
     * leading space in " b"; it returns null when the key is missing, which the table path avoids
     * because constructCriteriaForTable always sets it.
     */
    private String[] getColumnNameAsList(HashMap<String, Object> customCriteria) {
        String coluArray[] = null;
        if (customCriteria.containsKey("${COLUMNS}")) {
            String column = (String) customCriteria.get("${COLUMNS}");
            coluArray = column.split(",");

        }
        return coluArray;
    }

    /**
     * Chart data is queried with the graph's own column list rather than ${COLUMNS}, and it is
     * wrapped under graphData, the key that constructEmberGraphDetails reads.
     */
    public HashMap<String, Object> getReportGraph(HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
        HashMap<String, Object> returnHashMap = new HashMap();
        returnHashMap.put("graphData", this.getQueryManager().getChartData(customCriteria, FrameworkTableUtil.getColumeNameList(graphObject.getColumnList().toArray(new String[0]))));
        return returnHashMap;
    }

    /**
     * Valid only for GRAPH_VIEW; any other return type throws, so callers must check the type
     * first.
     */
    public final List<String> getGraphColumns() throws Exception {
        List<String> columns = new ArrayList<>();
        if (this.getViewReturnType() == null) {
            throw new Exception("Return type for getViewData is Empty");
        }
        if (this.getViewReturnType().equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
            GraphObject graphObject = new GraphObject(this.getGraphID(), getUserID());
            columns = graphObject.getColumnList();
        } else {
            throw new Exception("Return type for getViewData is Invalid ->" + this.getViewReturnType());
        }
        return columns;
    }

    /**
     * The graph object receives the criteria after the default limit of 20 has been applied, and
     * the map returned by setGraphCriteria replaces the local criteria before the query runs.
     */
    protected JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        customCriteria = constructCriteriaForGraph(customCriteria);
        GraphObject graphObject = new GraphObject(this.getGraphID(), getUserID());
        customCriteria = graphObject.setGraphCriteria(customCriteria);
        Map<String, Object> reportInfo = getReportGraph(customCriteria, graphObject);
        if (isRaw) {
            responseData = CasbJsonUtils.mapToJson(reportInfo);
        } else {
            responseData = constructEmberGraphDetails(jsonData, reportInfo, graphObject);
        }
        return responseData;
    }

    /**
     * Rebuilds the formatted graph from a raw getGraphData result; the request JSON is passed as
     * null, which constructEmberGraphDetails tolerates because it never reads that argument.
     */
    public JSONObject rawDataToEmberGraph(JSONObject rawData) throws Exception {
        Map<String, Object> reportInfo = CasbJsonUtils.jsonToMap(rawData);
        GraphObject graphObject = new GraphObject(this.getGraphID(), userID);
        return constructEmberGraphDetails(null, reportInfo, graphObject);
    }

    /**
     * Converts the graphData rows into Highcharts form on the graph object, takes the generated
     * chart JSON, and then adds the view id, popup and input metadata, and viewSize to it.
     */
    public JSONObject constructEmberGraphDetails(JSONObject jsonData, Map<String, Object> reportInfo, GraphObject graphObject) throws Exception {
        JSONObject emberGraphDetailsHashMap = new JSONObject();
        graphObject.convertDataToHighChartFormat((ArrayList) reportInfo.get("graphData"));
        emberGraphDetailsHashMap = graphObject.generateHighChartGraph();
        emberGraphDetailsHashMap.put("REPORT_VIEW_ID", this.getViewID());
        if (getPopupViewID() != null) {
            emberGraphDetailsHashMap.put("popupViewID", this.getPopupViewID());
            emberGraphDetailsHashMap.put("hasPopupView", Boolean.TRUE);
        } else {
            emberGraphDetailsHashMap.put("hasPopupView", Boolean.FALSE);
        }
        if (getReportInputList() != null) {
            emberGraphDetailsHashMap.put("report_input_list", this.getReportInputList());
        }
        emberGraphDetailsHashMap.put("viewSize", this.getViewSize());
        return emberGraphDetailsHashMap;
    }

    protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject responseData = new JSONObject();
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
        customCriteria = constructCriteriaForPlain(customCriteria);
        return responseData;
    }

    /**
     * Translates the request JSON into a criteria map whose ${...} keys are placeholders consumed
     * by the custom query; each section is optional and is added only when its key is present. As
     * a side effect, it records the request in dataMap.
     */
    protected HashMap<String, Object> constructCriteriaFromJSON(JSONObject jsonData) throws Exception {
        this.setDataMap(jsonData);
        HashMap<String, Object> customQueryHashMap = new HashMap();
        // optJSONObject returns null when FILTER_DATA is absent, which guards the nested
        // reputation, status and category checks below.
        JSONObject filter = jsonData.optJSONObject("FILTER_DATA");
        if (jsonData.has("SEARCH_DATA")) {
            JSONObject searchData = jsonData.getJSONObject("SEARCH_DATA");
            HashMap<String, Object> searchMap = (HashMap<String, Object>) CasbJsonUtils.jsonToMap(searchData);
            customQueryHashMap.put("${searchCriteria}", searchMap);
        }
        if (jsonData.has("FILTER_DATA")) {
            JSONObject filterData = jsonData.getJSONObject("FILTER_DATA");
            customQueryHashMap.put("${filterCriteria}", FrameworkTableUtil.getFilterMap(filterData));
        }
        if (jsonData.has("TABLE_FILTER_DATA")) {
            JSONArray tableFilterData = jsonData.getJSONArray("TABLE_FILTER_DATA");
            customQueryHashMap.put("${reportFilterCriteria}", tableFilterData);
        }
        if (jsonData.has("SORT_DATA")) {
            JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
            HashMap<String, String> sortCriteria = FrameworkTableUtil.getOrderbyCriteriaMap(sortData);
            customQueryHashMap.put("${ORDER_BY}", sortCriteria);
        }
        if (filter != null) {
            if (filter.has("REPUTATION_DATA")) {
                JSONObject reputation = filter.getJSONObject("REPUTATION_DATA");
                // Missing bounds default to the full 0..100 range, and only a narrowed range
                // becomes a filter: left 20 and right 100 add ${reputation}, while left 0 and
                // right 100, or an empty object, add nothing.
                int left = reputation.optInt("left", 0);
                int right = reputation.optInt("right", 100);
                if (!reputation.isEmpty() && (left != 0 || right != 100)) {
                    customQueryHashMap.put("${reputation}", reputation);
                }
            }
            if (filter.has("INITIAL_STATUS")) {
                JSONObject oldStatus = filter.getJSONObject("INITIAL_STATUS");
                if (!oldStatus.isEmpty()) {
                    // getBoolean throws if any of the three flags is missing, so a non-empty
                    // INITIAL_STATUS must carry all of them; for example, auth true, ban false and
                    // shadow false add the filter.
                    boolean auth = oldStatus.getBoolean("authCheck");
                    boolean ban = oldStatus.getBoolean("banCheck");
                    boolean shadow = oldStatus.getBoolean("shadowCheck");
                    if (auth && ban && shadow || (!auth && !ban && !shadow)) {
                        /* all or none selected: no status filter */
                    } else {
                        customQueryHashMap.put("${initial_status}", oldStatus);
                    }

                }
            }
            if (filter.has("CATEGORY_DATA")) {
                JSONArray categoryData = filter.getJSONArray("CATEGORY_DATA");
                if (!categoryData.isEmpty()) {
                    customQueryHashMap.put("${category_data}", categoryData);
                }
            }
        }
        // Only the first table name is kept, and an empty array still yields an empty TABLE_LIST
        // entry.
        if (jsonData.has("TABLE_LIST")) {
            JSONArray tableArray = jsonData.getJSONArray("TABLE_LIST");
            List<String> tableList = new ArrayList<>();
            if (!tableArray.isEmpty()) {
                tableList.add(tableArray.getString(0));
            }
            customQueryHashMap.put("TABLE_LIST", tableList);
        }
        if (jsonData.has("PAGE_CRITERIA")) {
            JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
            // Values are stored as strings, so rangeValue 25 becomes "25". One map instance is
            // shared by ${LIMIT} and ${INNERLIMIT}, so a later change to one shows in both;
            // totalCount must be present or get throws.
            HashMap limitMap = new HashMap();
            limitMap.put("pageSize", pageData.get("rangeValue").toString());
            limitMap.put("rowNumber", pageData.get("startValue").toString());
            limitMap.put("totalCount", pageData.get("totalCount").toString());
            customQueryHashMap.put("${LIMIT}", limitMap);
            customQueryHashMap.put("${INNERLIMIT}", limitMap);
        }
        if (getRuleSetId() != null) {
            customQueryHashMap.put("${tableFilterCriteria}", RulesManager.getInstance().getCriteriaFromRuleSetId(getRuleSetId()));
        }

        // Report inputs are applied last, so InputManager works on the fully built map.
        if (jsonData.has("REPORT_INPUT")) {
            InputManager.setInputValue(jsonData, customQueryHashMap);
        }
        return customQueryHashMap;
    }

    /**
     * Fills only what the request left unset: ${COLUMNS} from the table's column configuration,
     * paging from PAGELENGTH starting at row 1, and ordering from SORTCOLUMN and SORTORDER. A
     * configured grouping and columnReturnTypeMap are written regardless, and the same map
     * instance is mutated and returned.
     */
    protected HashMap<String, Object> constructCriteriaForTable(HashMap<String, Object> customCriteria) throws Exception {
        Row tableRow = FrameworkTableUtil.getTableInfo(this.getTableID());
        ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID());


        String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);
        if (customCriteria.get("${COLUMNS}") == null) {
            customCriteria.put("${COLUMNS}", columnNameList);
        }
        if (customCriteria.get("${LIMIT}") == null) {
            HashMap limitMap = new HashMap();
            limitMap.put("pageSize", tableRow.get("PAGELENGTH").toString());
            limitMap.put("rowNumber", "1");
            customCriteria.put("${LIMIT}", limitMap);
            customCriteria.put("${INNERLIMIT}", limitMap);
        }
        if (customCriteria.get("${ORDER_BY}") == null) {
            HashMap orderByMap = new HashMap();
            String sortColumn = tableRow.get("SORTCOLUMN").toString();
            String sortOrder = tableRow.get("SORTORDER").toString();
            orderByMap.put("sortColumn", sortColumn);
            orderByMap.put("sortOrder", sortOrder);
            customCriteria.put("${ORDER_BY}", orderByMap);
        }
        // A configured grouping sets both ${GROUP_BY} and ${SELECT_COLUMN} to the same column
        // string.
        if (this.getGroupBy() != null) {
            customCriteria.put("${GROUP_BY}", this.getGroupBy());
            customCriteria.put("${SELECT_COLUMN}", this.getGroupBy());
        }
        customCriteria.put("columnReturnTypeMap", FrameworkTableUtil.getTableColumnReturnTypeMap(this.getTableID(), getUserID() != null ? getUserID() : 1L, null));
        return customCriteria;
    }

    /**
     * Graphs default to 20 rows from row 1 when the request gave no paging.
     */
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> customCriteria) throws Exception {
        if (customCriteria.get("${LIMIT}") == null) {
            HashMap limitMap = new HashMap();
            limitMap.put("pageSize", "20");
            limitMap.put("rowNumber", "1");
            customCriteria.put("${LIMIT}", limitMap);
            customCriteria.put("${INNERLIMIT}", limitMap);
        }
        return customCriteria;
    }

    /**
     * Plain views always select every column, overriding any request columns, and default to 25
     * rows from row 1.
     */
    protected HashMap<String, Object> constructCriteriaForPlain(HashMap<String, Object> customCriteria) throws Exception {
        customCriteria.put("${COLUMNS}", "*");
        if (customCriteria.get("${LIMIT}") == null) {
            HashMap limitMap = new HashMap();
            limitMap.put("pageSize", "25");
            limitMap.put("rowNumber", "1");
            customCriteria.put("${LIMIT}", limitMap);
            customCriteria.put("${INNERLIMIT}", limitMap);
        }
        customCriteria.put("${tableFilterCriteria}", RulesManager.getInstance().getCriteriaFromRuleSetId(getRuleSetId()));
        return customCriteria;
    }

    /**
     * Scheduled exports have no servlet request or response; a STORAGE_PATH in reportObj becomes
     * the export file path in exportTableData.
     */
    public void exportScheduleReport(JSONObject reportObj) throws Exception {
        exportViewData(null, null, reportObj);
    }

    public final void exportViewData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
        exportViewData(request, response, jsonData, this.getViewReturnType());

    }

    /**
     * Only table and popup views can be exported, both through exportTableData; graph and plain
     * views throw with the view name, and a null or unknown type throws as well.
     */
    public final void exportViewData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData, Long returnType) throws Exception {
        if (returnType == null) {
            throw new Exception("Return type for getViewData is Empty");
        }
        if (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
            exportTableData(response, jsonData);
        } else if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
            throw new Exception("Export not supported for graph view ->" + this.getViewName());
        } else if (returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
            throw new Exception("Export not supported for plain view ->" + this.getViewName());
        } else if (returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
            exportTableData(response, jsonData);
        } else {
            throw new Exception("Return type for getViewData is Invalid ->" + returnType);
        }

    }

    /**
     * Runs with the user from the IAM adapter rather than the userID field. Criteria are built
     * from the request, which also stores dataMap for the headers, then completed for export and
     * turned into ExportParams. The chosen exporter is handed to the query inside the criteria map
     * under ExportInterface.
     */
    protected void exportTableData(HttpServletResponse response, JSONObject jsonData) throws Exception {
        Long userID = ImplSwitcher.getInstance(AdapterIamBase.class).getUserIdForDspReports();
        HashMap<String, Object> exportParamsMap = constructCriteriaFromJSON(jsonData);
        exportParamsMap = setExportParamsMap(exportParamsMap, jsonData, userID);
        ExportParams exportParams = getExportParams(exportParamsMap, userID);
        if (jsonData.has("STORAGE_PATH")) {
            exportParams.setExportAbsFilePath(jsonData.get("STORAGE_PATH").toString());
        }
        exportParams.setResponse(response);
        Object exporter = null;
        // Matching is by substring on the lower-cased format, checked in the order pdf, csv, xlsx,
        // html; an xls request arrives here already normalised to xlsx by getExportParams.
        if (exportParams.getExportFormat().toLowerCase().contains("pdf")) {
            exporter = new DspPdfExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("csv")) {
            exporter = new DspCsvExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("xlsx")) {
            exporter = new DspXlsxExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("html")) {
            exporter = new DspHtmlExporter(exportParams);
        }
        exportParamsMap.put("ExportInterface", exporter);
        // ${COLUMNS} here is the visible-column string put by setExportParamsMap, not the full
        // table column list.
        String columnNameList = (String) exportParamsMap.get("${COLUMNS}");
        this.getQueryManager().getExportData(exportParamsMap, FrameworkTableUtil.getColumeNameList(columnNameList.split(",")));
    }

    /**
     * criteriaHM is the same map as exportParamsMap because constructCriteriaForTable mutates and
     * returns its argument. Removing ${COLUMNS} and putting it back with only the visible columns
     * therefore replaces the default full column list on the export map.
     */
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList();
        // A caller may preload TABLE_CONFIG_LIST; otherwise the export column configuration is
        // loaded for this table and user.
        if (exportParamsMap.containsKey("TABLE_CONFIG_LIST")) {
            tableConfigList = (ArrayList<HashMap<String, Object>>) exportParamsMap.get("TABLE_CONFIG_LIST");
        } else {
            tableConfigList = FrameworkTableUtil.getExportTableColumn(getTableID(), userID, null);
        }
        HashMap<String, Object> criteriaHM = constructCriteriaForTable(exportParamsMap);
        validateCriteria(criteriaHM, userID);
        String columnNameList = (String) criteriaHM.remove("${COLUMNS}");
        // Exports are tagged by VIEW_ID, or by REPORT_TAB_ID when the view has no ID.
        if (this.getViewID() != null) {
            exportParamsMap.put("VIEW_ID", this.getViewID());
        } else {
            exportParamsMap.put("REPORT_TAB_ID", this.getReportID());
        }
        exportParamsMap.put("VIEW_NAME", this.getViewName());
        exportParamsMap.put("${COLUMNS}", FrameworkTableUtil.getVisibleColumnString(tableConfigList));
        // FILE_FORMAT is required in the request; get throws if it is missing.
        exportParamsMap.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
        exportParamsMap.put("ANNOTATION", this.getViewDescription());
        return exportParamsMap;
    }

    /**
     * Keeps exports from sorting on a column the user has hidden: if the sort column matches a
     * hidden, non-mandatory column, it is swapped for the first column that is both visible and
     * sortable. If no such column exists, or the sort column is visible or mandatory, the order
     * stays as it was; the order map is changed in place.
     */
    private void validateCriteria(HashMap<String, Object> criteriaHM, long userID) throws Exception {
        if (criteriaHM.get("${ORDER_BY}") != null) {
            HashMap orderByMap = (HashMap) criteriaHM.get("${ORDER_BY}");
            String sortColumn = (String) orderByMap.get("sortColumn");
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), userID);
            // If the sort column is hidden and not mandatory, sort by the first visible sortable column instead
            for (HashMap<String, Object> tableConfig : tableConfigList) {
                // Config keys are the lower-cased forms, such as column_value and is_visible, and
                // the Boolean casts expect these flags to be present.
                if (tableConfig.get("COLUMN_VALUE".toLowerCase()) != null && ((String) tableConfig.get("COLUMN_VALUE".toLowerCase())).equalsIgnoreCase(sortColumn)
                        && !(Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())
                        && !(Boolean) tableConfig.get("IS_MANDATORY".toLowerCase())) {
                    for (HashMap<String, Object> sortableConfig : tableConfigList) {
                        if ((Boolean) sortableConfig.get("IS_VISIBLE".toLowerCase()) && (Boolean) sortableConfig.get("IS_SORT_ENABLED".toLowerCase())) {
                            orderByMap.put("sortColumn", sortableConfig.get("COLUMN_VALUE".toLowerCase()));
                            criteriaHM.put("${ORDER_BY}", orderByMap);
                            // Stops at the first replacement, so later matching columns are never
                            // examined.
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Convenience overload that uses user 1.
     */
    protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap) throws Exception {
        return getExportParams(exportParamsMap, 1L);
    }

    protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        String fileFormat = (String) exportParamsMap.get("FILE_FORMAT");
        // "xls" in any letter case becomes "xlsx", so the file extension and the exporter choice
        // both use xlsx.
        if (fileFormat.toLowerCase().equalsIgnoreCase("xls")) {
            fileFormat = "xlsx";
        }
        ExportParams exportParams = new ExportParams();
        exportParams.setExportFormat(fileFormat);
        // The report display name and view description are resolved through i18n; a null
        // description is looked up as the empty string.
        exportParams.setExportReportName(rb.getString(this.getReportDisplayName()));
        exportParams.setTableID(this.getTableID());
        exportParams.setUserID(userID);
        exportParams.setExportAnnotation(rb.getString(this.getViewDescription() == null ? "" : this.getViewDescription()));
        // The file name is the localised display name with spaces and slashes replaced, plus the
        // lower-cased format; for example, "Usage Summary" with csv gives Usage_Summary.csv.
        exportParams.setExportFileName(formatString(rb.getString(this.getReportDisplayName())) + "." + fileFormat.toLowerCase());
        exportParams.setExport_formatted_file_name(formatString(rb.getString(this.getReportDisplayName())));
        // The export password is fetched per user from TechnicianHandler.
        exportParams.setPassword(TechnicianHandler.getExportFilePassword(userID));
        // Headers come from dataMap, so this depends on constructCriteriaFromJSON having run for
        // the same request.
        HashMap additioalHeader = InputManager.setExportHeader(getDataMap());
        exportParams.setAdditionalHeaders(additioalHeader);
        return exportParams;
    }

    /**
     * Replaces each space and each forward slash with an underscore, so "A/B Report" becomes
     * A_B_Report; other characters, tabs included, are kept.
     */
    public String formatString(String unformattedString) throws Exception {
        String formattedString = unformattedString.replaceAll(" ", "_");
        formattedString = formattedString.replace("/", "_");
        return formattedString;
    }

    /**
     * Describes the view to the front end: the default flag, which of the table, graph and popup
     * rows exist, and the view's identity and text, plus the report's input definition built from
     * this view's inputs and the given input string.
     */
    public JSONObject emberInputParams(String reportInput) throws Exception {
        JSONObject emberInputParams = new JSONObject();
        emberInputParams.put("isDefaultView", isDefaultView());
        emberInputParams.put("isTableView", isTableView());
        emberInputParams.put("isGraphView", isGraphView());
        emberInputParams.put("isPopUpView", isPopUpView());
        emberInputParams.put("viewReturnType", getViewReturnType());
        emberInputParams.put("viewID", getViewID());
        emberInputParams.put("viewName", getViewName());
        emberInputParams.put("viewDisplayName", getViewDisplayName());
        emberInputParams.put("viewDescription", getViewDescription());
        JSONObject addtionalDataObj = new JSONObject();
        addtionalDataObj.put("viewID", this.getViewID());
        addtionalDataObj.put("viewName", this.getViewName());
        emberInputParams.put("input", report().getEmberInput(viewInputList, addtionalDataObj, reportInput));
        return emberInputParams;
    }

    /**
     * Flattens each input row and its mapping row into one map; the list follows the mapping's key
     * iteration order, with PRIORITY_ORDER copied but not used for sorting. DEFAULT_VALUE and
     * CUSTOM_VALUE are parsed as JSON objects when set, so malformed text makes the constructor
     * throw.
     */
    private List<Map<String, Object>> getViewInputList(Map<Row, Row> reportInputMapping) throws Exception {
        List<Map<String, Object>> reportInputList = new ArrayList<>();
        for (Iterator<Row> iterator = reportInputMapping.keySet().iterator(); iterator.hasNext();) {
            // Get the key.
            Row reportInputRow = iterator.next();
            // Get the value (mapped by the key).
            Row reportInputMapRow = reportInputMapping.get(reportInputRow);
            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put("INPUT_TYPE", reportInputRow.get("INPUT_TYPE"));
            inputMap.put("JAVA_CLASS_NAME", reportInputRow.get("JAVA_CLASS_NAME"));
            inputMap.put("REPORT_INPUT_ID", reportInputRow.get("REPORT_INPUT_ID"));
            inputMap.put("PRIORITY_ORDER", reportInputRow.get("PRIORITY_ORDER"));
            inputMap.put("REPORT_VIEW_ID", reportInputRow.get("REPORT_VIEW_ID"));
            String defaultValue = (String) reportInputMapRow.get("DEFAULT_VALUE");
            if (defaultValue != null) {
                JSONObject defaultJsn = new JSONObject(defaultValue);
                inputMap.put("DEFAULT_VALUE", defaultJsn);
            }
            String customValue = (String) reportInputMapRow.get("CUSTOM_VALUE");
            if (customValue != null) {
                JSONObject customJsn = new JSONObject(customValue);
                inputMap.put("CUSTOM_VALUE", customJsn);
            }
            reportInputList.add(inputMap);
        }
        return reportInputList;
    }

    /**
     * Compact view descriptor whose display name is localised through i18n and whose default flag
     * follows isDefaultView.
     */
    public JSONObject getViewNameAsJSONObj() throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject returnData = new JSONObject();
        returnData.put("OBJECT_ID", this.getViewID());
        returnData.put("OBJECT_NAME", rb.getString(this.getViewDisplayName()));
        returnData.put("IS_DEFAULT_VIEW", this.isDefaultView());
        returnData.put("RETURN_TYPE", this.getViewReturnType());
        return returnData;
    }

    /**
     * Shallow copy from Object.clone, narrowed to this type.
     */
    @Override
    protected CasbFWReportView clone() throws CloneNotSupportedException {
        return (CasbFWReportView) super.clone();
    }
}
