/*
 * Adds CASB-specific query inputs to a report view before the framework runs its query. Class
 * loading builds a fixed map from view name to an SQL condition fragment, plus a list of report
 * IDs whose data lives in file-upload audit tables. On each criteria build,
 * constructCriteriaFromJSON adds the view's fragment under the ${reportViewCriteria} key and,
 * outside ZCP, a TABLE_LIST taken from an explicit table list or from per-gateway tables for the
 * requested time range. The source-ID filter and the explicit table list are kept exclusive:
 * setting either one clears the other.
 */
package com.me.dsp.casb.op.component.reports.objects;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.casb.utils.CasbZCrunchUtil;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.utils.ZcpUtils;
import com.me.dsp.casb.op.framework.reports.CasbFWReport;
import com.me.dsp.casb.op.framework.reports.CasbFWReportView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

// one instance per report view row

public class CasbReportView extends CasbFWReportView {
    protected static Logger logger = Logger.getLogger("CPLogger");
    /**
     * Static map filled once in the static block and only read afterwards; the key is the view
     * name returned by getViewName.
     */
    static HashMap<String, String> reportViewCriterias = new HashMap<String, String>();
    /**
     * Report IDs of the file-upload views, resolved through CasbQueryUtil.getUVHValues while the
     * static block runs; setTableList picks the DspWgFileUploadAuditData prefix for any report
     * whose ID is in this list.
     */
    private static List<Long> upload_report_id = new ArrayList<Long>();
    static {
        // view specific SQL criteria, keyed by view name
        String criteria = "REQUEST_METHOD = 'CONNECT' ";
        reportViewCriterias.put("casb_103", criteria);
        // For example a row with status 404 and no client failure reason matches, while one with
        // status 302 and no reason does not.
        criteria = "( CLIENT_FAILURE_REASON IS NOT NULL OR ( RESPONSE_STATUS_CODE IS NOT NULL AND RESPONSE_STATUS_CODE >= 400 ) )";
        reportViewCriterias.put("casb_104", criteria);
        // One fragment string is stored under several view names here and below, so those views
        // filter identically.
        criteria = "CONNECT_TIME_REQUEST_IN = 0 ";
        reportViewCriterias.put("casb_202", criteria);
        reportViewCriterias.put("casb_102", criteria);
        // Strictly below 80: a reputation of 79 matches, 80 does not.
        criteria = "DOMAIN_REPUTATION < 80 ";
        reportViewCriterias.put("casb_204", criteria);
        reportViewCriterias.put("casb_205", criteria);

        // sanctioned apps
        criteria = "IS_AUTHORIZED = 1 AND IS_BANNED = 0 ";
        reportViewCriterias.put("casb_301", criteria);
        // unsanctioned apps
        criteria = "IS_AUTHORIZED = 0 AND IS_BANNED = 0 ";
        reportViewCriterias.put("casb_302", criteria);
        reportViewCriterias.put("casb_303", criteria);
        reportViewCriterias.put("casb_304", criteria);
        reportViewCriterias.put("casb_401_7", criteria);
        reportViewCriterias.put("casb_401_8", criteria);
        reportViewCriterias.put("casb_401_9", criteria);

        // banned apps
        criteria = "IS_BANNED = 1 ";
        reportViewCriterias.put("casb_601", criteria);
        reportViewCriterias.put("casb_602", criteria);
        reportViewCriterias.put("casb_603", criteria);
        reportViewCriterias.put("casb_401_10", criteria);
        reportViewCriterias.put("casb_401_11", criteria);

        // file upload reports
        String allUploads = " ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' )";
        // Each vendor fragment ANDs its pattern with the casb_fileupload marker, so it matches
        // only upload records; allUploads uses the marker alone.
        String allMultipartUploads = " (( EXTRA_NCHAR_2 LIKE '%allmultipartuploads%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String o365_officeApps = " (( EXTRA_NCHAR_2 LIKE '%o365_%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String o365_outlook = " (( EXTRA_NCHAR_2 LIKE '%o365_outlook%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String o365_sharepointOROneDrive = " ((( EXTRA_NCHAR_2 LIKE '%o365_sharepoint%' ) OR ( EXTRA_NCHAR_2 LIKE '%o365_onedrive%' )) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String allZohoApps = " (( EXTRA_NCHAR_2 LIKE '%zoho_%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_commonUploads = " (( EXTRA_NCHAR_2 LIKE '%zoho_commonuploads%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_workDrive = " (( EXTRA_NCHAR_2 LIKE '%zoho_workdrive%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_writer = " (( EXTRA_NCHAR_2 LIKE '%zoho_writer%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_sheets = " (( EXTRA_NCHAR_2 LIKE '%zoho_sheets%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_show = " (( EXTRA_NCHAR_2 LIKE '%zoho_show%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_projects = " (( EXTRA_NCHAR_2 LIKE '%zoho_projects%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_mail = " (( EXTRA_NCHAR_2 LIKE '%zoho_mail%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String zoho_cliq = " (( EXTRA_NCHAR_2 LIKE '%zoho_cliq%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String dropBox = " (( EXTRA_NCHAR_2 LIKE '%dropbox%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String boxUploads = " (( EXTRA_NCHAR_2 LIKE '%boxuploads%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String yahooUploads = " (( EXTRA_NCHAR_2 LIKE '%yahoo%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        String allgoogleApps = " (( EXTRA_NCHAR_2 LIKE '%gsuite_%' ) AND ( EXTRA_NCHAR_2 LIKE '%casb_fileupload%' ))";
        // Each upload view is registered twice, its fragment in the map and its report ID in
        // upload_report_id; a view given only a fragment would read DspWgAuditData tables instead
        // of the upload tables.
        reportViewCriterias.put("casb_702", o365_outlook);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_702")); 

        reportViewCriterias.put("casb_703", o365_sharepointOROneDrive);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_703")); 

        reportViewCriterias.put("casb_704", o365_officeApps);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_704")); 

        reportViewCriterias.put("casb_706", allMultipartUploads);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_706")); 

        reportViewCriterias.put("casb_707", dropBox);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_707")); 

        reportViewCriterias.put("casb_708", boxUploads);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_708")); 

        reportViewCriterias.put("casb_709", allUploads);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_709")); 

        reportViewCriterias.put("casb_710", allgoogleApps);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_710")); 

        reportViewCriterias.put("casb_711", yahooUploads);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_711")); 

        reportViewCriterias.put("casb_712", allZohoApps);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_712")); 

        reportViewCriterias.put("casb_802", zoho_workDrive);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_802")); 

        reportViewCriterias.put("casb_803", zoho_writer);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_803")); 

        reportViewCriterias.put("casb_804", zoho_sheets);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_804")); 

        reportViewCriterias.put("casb_805", zoho_show);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_805")); 

        reportViewCriterias.put("casb_806", zoho_projects);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_806")); 

        reportViewCriterias.put("casb_807", zoho_mail);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_807")); 

        reportViewCriterias.put("casb_808", zoho_cliq);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_808")); 

        reportViewCriterias.put("casb_809", zoho_commonUploads);
        upload_report_id.add(CasbQueryUtil.getUVHValues("DspReportViews", "DspReports:REPORT_ID:casb_809")); 


        // policy block reports
        String policyCriteria = "( EXTRA_NCHAR_2 LIKE '%_cppolicy_cpblock_%' )";
        reportViewCriterias.put("casb_901", policyCriteria);
        reportViewCriterias.put("casb_902", policyCriteria);
    }

    public CasbReportView(Row reportViewRow, CasbFWReport report) throws Exception {
        super(reportViewRow, report);
    }

    @Override
    protected HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParams) throws Exception {
        // we are about to inject view specific criteria into the query map
        // the query group at our disposal will extract criterias from this map

        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParams);
        // Table selection runs only outside ZCP; under ZCP no TABLE_LIST is added here, and
        // setTableList leaves a TABLE_LIST already present in the framework's map untouched.
        if (!ZcpUtils.isZcp()) {
            setTableList(customQueryHashMap);
        }
        // Views without an entry in the map get no ${reportViewCriteria} key at all.
        String reportViewCriteria = reportViewCriterias.get(getViewName());
        if (reportViewCriteria != null) {
            customQueryHashMap.put("${reportViewCriteria}", reportViewCriteria);
        }
        // isZLog is set only when both hold: CasbZCrunchUtil reports a dash graph for this report,
        // and the server runs under ZCP.
        if (CasbZCrunchUtil.isDashGraph(report().reportID()) && ZcpUtils.isZcp()) {
            customQueryHashMap.put("isZLog", Boolean.TRUE);
        }
        return customQueryHashMap;
    }

    /**
     * Source IDs that limit which gateways getTableNames collects tables from.
     */
    List<Long> sourceIDs = new ArrayList<>();
    public void setSourceID(Long sourceID) throws Exception {
        // A null ID becomes an empty list, which clears the filter instead of matching nothing.
        setSourceID(sourceID == null ? new Long[] {} : new Long[] { sourceID });
    }
    public void setSourceID(Long[] sourceIDs) throws Exception {
        setSourceID(Arrays.asList(sourceIDs));
    }
    /**
     * Returns the live list, not a copy, so a caller's changes affect later table discovery.
     */
    public List<Long> sourceIDs() {
        return sourceIDs;
    }
    public void setSourceID(List<Long> sourceIDs) throws Exception {
        // Copying into a LinkedList gives a modifiable list; the fixed-size list from
        // Arrays.asList would reject the remove below.
        this.sourceIDs = new LinkedList<>(sourceIDs);
        // Drops an ID of 0; List.remove(Object) removes only the first match, so [0, 5] becomes
        // [5] and [0, 0, 5] becomes [0, 5].
        this.sourceIDs.remove(Long.valueOf(0));
        // An explicit table list would otherwise win over the source filter in setTableList, so it
        // is cleared here.
        tableList.clear();
    }

    /**
     * Explicit table names; when non-empty they become TABLE_LIST for non-upload reports in place
     * of gateway discovery.
     */
    List<String> tableList = new ArrayList<String>();
    /**
     * Counterpart of tableList for upload reports, checked when the report ID is in the upload
     * list.
     */
    List<String> uploadTableList = new ArrayList<String>();
    public void setTableList(List<String> tableList) throws Exception {
        //the caller supplies an explicit table list which will be substituted into the query template; null clears it
        if(tableList == null) {
            this.tableList.clear();
        }
        else {
            // The caller's list is kept by reference, so a later clear through setSourceID or a
            // null call empties the caller's list as well.
            this.tableList = tableList;
        }
        // Clearing the source IDs keeps the two filters exclusive, mirroring setSourceID.
        sourceIDs.clear();
    }
    
    /**
     * Builds TABLE_LIST from the configured gateways and the requested time range, for the given
     * table prefix.
     */
    private void getTableNames(HashMap<String, Object> customQueryHashMap, String tablePrefix) {
        List<String> tableNames = new ArrayList<>();
        // Requires a ${TIME_GENERATED} map with FROM and TO entries; both are parsed through
        // toString, so numbers and numeric strings both work, while a missing entry throws.
        HashMap timePeriodMap = (HashMap) customQueryHashMap.get("${TIME_GENERATED}");
        Long from = Long.parseLong(timePeriodMap.get("FROM").toString());
        Long to = Long.parseLong(timePeriodMap.get("TO").toString());
        List<WebGateway> gatewayList = WebGatewayManager.getConfiguredServersList();
        if (gatewayList.isEmpty()) {
            // With no gateway configured, the list holds the single DspWgAuditData table, whatever
            // prefix was passed.
            tableNames.add("DspWgAuditData");
        } else {                
            for(WebGateway gateway: gatewayList) {
                // an empty source id list means every configured gateway
                if(sourceIDs.isEmpty() || sourceIDs.contains(gateway.sourceID())) {
                    // Each matching gateway adds the tables that AdapterCpServerUtilsBase returns
                    // for its configured source ID, the prefix and the time range; results of
                    // several gateways are appended in gateway order.
                    tableNames.addAll(ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).getMetaTableList(from, to, gateway.config().sourceID(), tablePrefix));
                }
            }
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
    }
    
    private void setTableList(HashMap<String, Object> customQueryHashMap) throws Exception {
        // A TABLE_LIST already in the map is left as it is.
        if(customQueryHashMap.containsKey("TABLE_LIST")) {
            return;
        }
        String tablePrefix = null;
        // Reports whose ID is in the upload list use uploadTableList or tables with the
        // DspWgFileUploadAuditData prefix; all others use tableList or DspWgAuditData tables.
        if (getUploadReportIDList().contains(getReportID())) {
            if(!uploadTableList.isEmpty()) {
                customQueryHashMap.put("TABLE_LIST", uploadTableList);
                return;
            } else {
            tablePrefix = "DspWgFileUploadAuditData";
            }
        } else {
            if(!tableList.isEmpty()) {
                customQueryHashMap.put("TABLE_LIST", tableList);
                return;
            } else {
                     tablePrefix = "DspWgAuditData";
            }
        }
        // Reached only when the matching explicit list is empty.
        getTableNames(customQueryHashMap, tablePrefix);
    }

    /**
     * Returns the shared static list itself, so additions by a caller change which reports are
     * treated as uploads.
     */
    public static List<Long>getUploadReportIDList() {
        return upload_report_id;
    }
}
