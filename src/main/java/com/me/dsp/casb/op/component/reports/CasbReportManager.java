/*
 * Serves as the entry point for CASB report requests: it lists a sub-tab's report categories,
 * fetches a report's input parameters, returns or exports a view's data from the shared report and
 * view cache, and builds the demo time period. Views are looked up by the VIEW_ID in the request
 * JSON and cast to CasbReportView before use; only exportView is an instance method reached
 * through the singleton, the rest are static.
 */
package com.me.dsp.casb.op.component.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.ServerUtils;
import com.me.dsp.casb.op.component.reports.objects.CasbReportView;
import com.me.dsp.casb.op.framework.reports.CasbFWReport;
import com.me.dsp.casb.op.framework.reports.CasbFWReportAndViewCache;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbReportManager {
    protected static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile CasbReportManager instance = null;

    public static CasbReportManager getInstance() {
        // The outer check skips the lock once the instance is set; the inner check stops a thread
        // that waited on the lock from creating a second instance.
        if (instance == null) {
            synchronized (CasbReportManager.class) {
                if (instance == null) {
                    instance = new CasbReportManager();
                }
            }
        }
        return instance;
    }

    public static JSONObject getCatgoriesDetail(Long tabID) throws Exception {
        JSONObject categoriesDetail = new JSONObject();
        categoriesDetail.put("CATEGORY_LIST", CasbReportUtil.getCategoriesList(tabID));
        return categoriesDetail;
    }

    public static JSONObject getReportInputParams(Long reportID, String reportInput) throws Exception {
        CasbFWReport report = CasbFWReportAndViewCache.getReport(reportID);
        // Parsing of the raw reportInput string is left to the cached report object.
        return report.emberInputParams(reportInput);
    }

    public static JSONObject getViewResult(JSONObject jsonData) throws Exception {
        Long reportViewId = jsonData.getLong("VIEW_ID");
        CasbReportView reportView = (CasbReportView) CasbFWReportAndViewCache.getReportView(reportViewId);
        // The logged-in user's ID is set on the cached view just before getViewData, so the data
        // call runs for the requesting user.
        Long userID = AuthUtil.getUserCredential().getUserId();
        reportView.setUserID(userID);
        return reportView.getViewData(jsonData);
    }

    public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
        Long viewID = jsonData.getLong("VIEW_ID");
        CasbReportView reportView = (CasbReportView) CasbFWReportAndViewCache.getReportView(viewID);
        reportView.exportViewData(request, response, jsonData);
    }

    public static JSONObject getDemoData(JSONObject response) {
        JSONObject demoData = new JSONObject();
        try {
            String isDemo = ServerUtils.getProperty("demo.isDemo");
            // Any value other than the exact string true returns null, meaning not a demo; any
            // exception in this block, such as a non-numeric time property, also returns null
            // after its trace is printed.
            if (!isDemo.equals("true")) {
                return null;
            }
            Long fromtime = Long.parseLong(ServerUtils.getProperty("dsp.cp.demo.reports.fromtime", "1638297000"));
            Long totime = Long.parseLong(ServerUtils.getProperty("dsp.cp.demo.reports.totime", "1640975399"));
            JSONObject timePeriod = new JSONObject();
            timePeriod.put("CUSTOM_TIME_PERIOD", true);
            timePeriod.put("DISPLAY_NAME", "Custom Range");
            timePeriod.put("INPUT_TYPE", "TIME_PERIOD");
            timePeriod.put("TIME_FROM", fromtime);
            timePeriod.put("TIME_TO", totime);
            demoData.put("isDemo", isDemo);
            demoData.put("TIME_PERIOD", timePeriod);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return demoData;
    }
}
