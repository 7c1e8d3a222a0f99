/*
 * Supplies the client certificate list screen. It builds a filter from the client's search input,
 * reads one page of DspWgClientCertList rows, counts all matching rows, and adds search, sort and
 * trust state to the response map. The list method first makes sure the client keystore exists,
 * then looks up each entry's issuer and records in a shared static flag whether every entry on the
 * page had one. setAdditionalValues reads that flag, so it must run after the list call for the
 * same request to report a current value.
 */
package com.me.dsp.casb.op.component.embertable.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.cc.CCManager;
import com.manageengine.dsp.casb.component.config.ck.CKManager;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CcEmberUtil {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Shared by all callers and threads, it holds the result of the most recent list call rather
     * than one result per request.
     */
    private static Boolean isTrustedCaFoundForAllEntries = true;

    public static CcEmberUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final CcEmberUtil INSTANCE = new CcEmberUtil();
    }

    /**
     * Returns null when the client sent no SEARCH_DATA, which leaves the query unfiltered.
     * Otherwise HOST and CERT_NAME are each matched as substrings and joined with AND.
     */
    private Criteria getSearchCriteria(EmberTable emberTable) {
        JSONObject clientInput = emberTable.getClientInput();
        Criteria criteria = null;
        JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
        if (searchData != null) {
            String hostName = searchData.optString("HOST");
            String certName = searchData.optString("CERT_NAME");
            if (hostName != null) {
                criteria = new Criteria(Column.getColumn("DspWgClientCertList", "HOST"), hostName, QueryConstants.CONTAINS, false);
            }
            if (certName != null) {
                if (criteria != null) {
                    criteria = criteria.and(Column.getColumn("DspWgClientCertList", "CERT_NAME"), certName, QueryConstants.CONTAINS, false);
                } else {
                    criteria = new Criteria(Column.getColumn("DspWgClientCertList", "CERT_NAME"), certName, QueryConstants.CONTAINS, false);
                }
            }
        }
        return criteria;
    }

    public ArrayList<HashMap<String, Object>> getClientKeystoreEntryList(EmberTable emberTable) throws Exception {
        ArrayList<HashMap<String, Object>> retArray = new ArrayList();
        try {
            final AdapterI18NBase rb = I18NUtils.getInstance();
            // Creates and stores the default client keystore when it is absent, before any rows
            // are read.
            if (!CKManager.isCkKsAvailableInFS()) {
                CKManager.saveDefaultCkKsToFSAndDB();
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgClientCertList"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(this.getSearchCriteria(emberTable));
            selectQuery.addSortColumn(emberTable.getSortColumn("DspWgClientCertList"));
            // Only the requested page is fetched; getCCListCount uses the same criteria without a
            // range to give the total.
            selectQuery.setRange(emberTable.getRange());
            DataObject fsObj = DBUtils.getPersistence().get(selectQuery);
            // Reset before the loop so the flag reflects only the rows of this page; an empty page
            // leaves it true.
            isTrustedCaFoundForAllEntries = true;
            for (Iterator rowIterator = fsObj.getRows("DspWgClientCertList"); rowIterator.hasNext(); ) {
                final Row row = (Row) rowIterator.next();
                HashMap<String, Object> obj = new HashMap();
                obj.put("ALIAS", row.get("ALIAS"));
                obj.put("HOST", row.get("HOST"));
                obj.put("CERT_NAME", row.get("CERT_NAME"));
                Long expDateInMs = (Long) row.get("EXPIRES_ON");
                obj.put("EXPIRES_ON", CasbCommonUtils.convertToDateStr(expDateInMs));
                String issuer = CCManager.getInstance().getIssuerOfClientCertificate((String) row.get("ALIAS"));
                // One entry without an issuer makes the flag false for the rest of the loop.
                isTrustedCaFoundForAllEntries = isTrustedCaFoundForAllEntries && !Objects.isNull(issuer);
                obj.put("TRUSTED_CA", Objects.isNull(issuer) ? rb.getString("dsp.webgateway.config.twowayssl.issuer_not_found") : issuer);
                // Severity 0 with an upload link marks an entry whose issuer was not found;
                // severity 3 with empty link text marks one that has an issuer.
                obj.put("SEVERITY", Objects.isNull(issuer) ? 0 : 3);
                obj.put("STATUS_CODE", 0);
                obj.put("link_text", Objects.isNull(issuer) ? rb.getString("dsp.webgateway.config.twowayssl.click_to_upload") : "");
                obj.put("link_type", "");
                obj.put("link_value", "");
                retArray.add(obj);
            }
        } catch (Exception ex) {
            // Any failure is logged and the rows built so far are returned, so callers see no
            // exception from the query or row loop.
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return retArray;
    }

    public int getCCListCount(EmberTable emberTable) throws Exception {
        return (int) DBUtils.getTableRowCount("DspWgClientCertList", "UNIQUE_ID", this.getSearchCriteria(emberTable));
    }

    /**
     * Expects returnListMap to hold tableHeadingList. For each heading whose column_value key has
     * a non-empty value in SEARCH_DATA, that value is copied into search_value. Example:
     * SEARCH_DATA {HOST: "web"} sets search_value "web" on the heading whose column_value is HOST.
     */
    public static void setAdditionalValues(EmberTable emberTable, HashMap<Object, Object> returnListMap) throws Exception {
        ArrayList<HashMap<String, Object>> tableConfigList = (ArrayList) returnListMap.get("tableHeadingList");
        JSONObject clientInput = emberTable.getClientInput();
        JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
        JSONObject sortData = clientInput.optJSONObject("SORT_DATA");
        if (searchData != null) {
            Iterator tableConfigIterator = tableConfigList.iterator();
            while (tableConfigIterator.hasNext()) {
                final HashMap<String, Object> tableconfig = (HashMap) tableConfigIterator.next();
                String column_value = tableconfig.get("COLUMN_VALUE".toLowerCase()).toString();
                if (searchData.has(column_value) && searchData.get(column_value).toString().length() > 0) {
                    tableconfig.put("search_value", searchData.get(column_value).toString());
                }
            }
        }
        returnListMap.put("searchData", searchData);
        returnListMap.put("sortData", sortData);
        returnListMap.put("isTrustedCaFoundForAllEntries", isTrustedCaFoundForAllEntries);
    }
}
