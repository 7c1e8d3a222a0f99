/*
 * Assembles the filter options for the web gateway cloud app discovery screen: the gateway server
 * choice, the available crunch reports grouped as all time, weekly and daily, initial status
 * flags, a reputation range, and per-category counts from a crunch table. getCloudappFilters must
 * call getGatewayServerList before getAvailableReports, because the first writes serverID into the
 * same filter object that the second reads. Report rows are sorted by type and then by time, both
 * descending, and the first entry of the first non-empty group becomes the default selection. The
 * string overload of getReportsJson picks a dropdown entry by a one-based crunch-by id.
 */
package com.me.dsp.casb.op.component.embertable.cloudapp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.constants.CasbCloudappConstants;
import com.manageengine.dsp.casb.constants.CpCloudAppReports;
import com.manageengine.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.utils.CasbTimeUtil;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to provide required filter options for Web Gateway CloudApp Filters
 */
public class CloudappEmberUtil {
    /**
     * @param serverIdJson
     * @param filter
     * @return
     * @throws Exception
     * Gets the list of configured Web Gateway servers and puts the selected server id into the filter
     */
    private static JSONObject getGatewayServerList(JSONObject serverIdJson, JSONObject filter) throws Exception {
        List<WebGateway> serverLists = WebGatewayManager.getConfiguredServersList();
        JSONObject servers = WebGatewayManager.getServerListForDashboard(serverIdJson, serverLists);
        Long serverId = 0L;
        // The selected value "all" leaves serverId at 0, and the reports query then matches
        // SOURCE_ID 0. Any other value is parsed as a number, for example "12" gives 12.
        String value = servers.getJSONObject("selected_server").get("value").toString();
        if (!value.equals("all")) {
            serverId = Long.parseLong(value);
        }
        // This mutates the caller's filter object, which is how getAvailableReports receives the
        // server id.
        filter.put("serverID", serverId);
        return servers;
    }

    /**
     * @param ite
     * @return
     * @throws Exception
     * Gets the reports group by value for required filter options
     */
    private static JSONArray getReportsJson(Iterator ite) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONArray globalObject = new JSONArray();
        JSONArray weeklyObject = new JSONArray();
        JSONArray dailyObject = new JSONArray();
        // Only the first GLOBAL row is kept. Because rows arrive sorted by TIME_FLOOR descending
        // within each type, that row is the most recent all-time report.
        Boolean globalFlag = true;
        String dateFormat = (String) CommonUtil.getSystemParam("DATE_FORMAT").get();
        while (ite.hasNext()) {
            Row row = (Row) ite.next();
            String tableName = row.getString("TABLE_NAME");
            long time = row.getLong("TIME_FLOOR");
            // TIME_FLOOR is in seconds and is multiplied by 1000 for the formatter, which uses the
            // system DATE_FORMAT parameter.
            String actDate = CasbTimeUtil.formatData(time * 1000,dateFormat);
            long typeID = row.getLong("UNIQUE_CRUNCH_TYPE_ID");

            JSONObject timeValue = new JSONObject();
            timeValue.put("value", tableName);
            if (typeID == CasbUCType.GLOBAL.fixedID()) {
                if (!globalFlag) {
                    continue;
                } else {
                    globalFlag = false;
                }
                String displayValue = rb.getString("dsp.webgateway.cloudapp.upto") + " " + actDate;
                timeValue.put(CasbCloudappConstants.OBJECT_NAME.toString(), displayValue);
                timeValue.put("period", rb.getString("dsp.webgateway.cloudapp.All_time"));
                globalObject.put(timeValue);
            } else if (typeID == CasbUCType.WEEK.fixedID()) {
                // 518400 seconds is six days, so the label spans the week's first day through its
                // seventh; a floor on day D shows "D to D+6".
                String displayValue = actDate + " " + rb.getString("dsp.webgateway.cloudapp.to") + " " + CasbTimeUtil.formatData((time + 518400) * 1000,dateFormat);
                timeValue.put(CasbCloudappConstants.OBJECT_NAME.toString(), displayValue);
                timeValue.put("period", rb.getString("dsp.webgateway.cloudapp.Week_based"));
                weeklyObject.put(timeValue);
            } else /*Daily*/ {
                String displayValue = actDate;
                timeValue.put(CasbCloudappConstants.OBJECT_NAME.toString(), displayValue);
                timeValue.put("period", rb.getString("dsp.webgateway.cloudapp.Day_based"));
                dailyObject.put(timeValue);
            }
        }
        // All three groups are returned every time, even when empty, in the fixed order global,
        // weekly, daily. getFilledObjectArr depends on this order to choose the default selection.
        // Only the global group gets a help link.
        JSONObject globalGroup = new JSONObject();
        globalGroup.put("GroupName", rb.getString("dsp.webgateway.cloudapp.All_time"));
        globalGroup.put("OBJECTS", globalObject);
        globalGroup.put("link", "/help/cp/cloud-app-discovery.html");

        JSONObject weelkyGroup = new JSONObject();
        weelkyGroup.put("GroupName", rb.getString("dsp.webgateway.cloudapp.Week_based"));
        weelkyGroup.put("OBJECTS", weeklyObject);

        JSONObject dailyGroup = new JSONObject();
        dailyGroup.put("GroupName", rb.getString("dsp.webgateway.cloudapp.Day_based"));
        dailyGroup.put("OBJECTS", dailyObject);

        JSONArray returnArray = new JSONArray();
        returnArray.put(globalGroup);
        returnArray.put(weelkyGroup);
        returnArray.put(dailyGroup);
        return returnArray;
    }

    /**
     * @param filter
     * @return
     * @throws Exception
     * Gets all reports from database for required filter options
     */
    private static JSONObject getAvailableReports(JSONObject filter) throws Exception {
        // getInt and getLong throw if the crunch-by id or the serverID set by getGatewayServerList
        // is missing.
        int crunchByTypeId = filter.getInt(CasbCloudappConstants.crunchByTypeId.toString());
        Long serverId = filter.getLong("serverID");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CasbUniqueCrunchTable"));
        Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_BY_ID"), crunchByTypeId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "SOURCE_ID"), serverId, QueryConstants.EQUAL);
        // Only reports that match the chosen crunch-by type and server, and whose TABLE_PREFIX is
        // "CpCrunch", are listed.
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "TABLE_PREFIX"), "CpCrunch", QueryConstants.EQUAL);
        sq.setCriteria(crit);
        // Sorting by type id and then by time, both descending, gives getReportsJson the newest
        // row of each type first.
        sq.addSortColumn(new SortColumn(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_TYPE_ID"), false));
        sq.addSortColumn(new SortColumn(Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR"), false));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Iterator ite = DBUtils.getPersistence().get(sq).getRows("CasbUniqueCrunchTable");
        // With no matching rows the result holds only readOnly=true, with no list and no
        // selectedValue.
        if (!ite.hasNext()) {
            return new JSONObject().put("readOnly", true);
        }
        JSONObject availableReportsObj = new JSONObject();
        JSONArray timeList = getReportsJson(ite);
        availableReportsObj.put("list", timeList);

        // The default selection is the first entry of the first non-empty group in global, weekly,
        // daily order.
        JSONArray objArr = getFilledObjectArr(timeList);
        if (!objArr.isEmpty()) {
            availableReportsObj.put(CasbCloudappConstants.selectedValue.toString(), objArr.get(0));
        }
        return availableReportsObj;
    }

    /**
     * @param timeList
     * @return
     * Gets filled object list
     */
    private static JSONArray getFilledObjectArr(JSONArray timeList) {
        // Returns the group's own OBJECTS array, or a new empty array when every group is empty.
        for (Object grpObj : timeList) {
            JSONArray objectArr = ((JSONObject) grpObj).getJSONArray("OBJECTS");
            if (!objectArr.isEmpty()) {
                return objectArr;
            }
        }
        return new JSONArray();
    }

    /**
     * @param returnListMap
     * @param filterData
     * @throws Exception
     * Gets the filter options available with Web Gateway CloudApp Discovery
     */
    public static void getCloudappFilters(JSONObject returnListMap, JSONObject filterData) throws Exception {
        // optJSONObject yields null when no server id object was sent, and that null is passed on
        // to the server list builder.
        JSONObject serverIdJson = filterData.optJSONObject(CasbCloudappConstants.SERVER_ID_OBJ.toString());

        // The server list has to be built first because it stores serverID into filterData, which
        // getAvailableReports then reads.
        returnListMap.put(CasbCloudappConstants.servers.toString(), getGatewayServerList(serverIdJson, filterData));
        returnListMap.put("availableReports", getAvailableReports(filterData));

        // All three status checks start enabled.
        JSONObject status = new JSONObject();
        status.put(CasbCloudappConstants.authCheck.toString(), true);
        status.put(CasbCloudappConstants.banCheck.toString(), true);
        status.put(CasbCloudappConstants.shadowCheck.toString(), true);
        returnListMap.put(CasbCloudappConstants.initialStatus.toString(), status);

        JSONObject reputation = new JSONObject();
        // The reputation range starts at its full bounds, 0 to 100.
        reputation.put("left", 0);
        reputation.put("right", 100);
        returnListMap.put(CasbCloudappConstants.reputation.toString(), reputation);
    }

    /**
     * @param crunchByTypeId
     * @return
     * Gets the reports for each crunch by type id
     */
    public static JSONObject getReportsJson(String crunchByTypeId) {
        JSONObject dropDownObj = new JSONObject();
        JSONArray dropDownArray = CpCloudAppReports.getDropdownArray();
        dropDownObj.put("dropdown", dropDownArray);
        // crunchByTypeId is one-based: "1" selects index 0. A non-numeric id throws
        // NumberFormatException, and an out-of-range id makes JSONArray.get throw.
        dropDownObj.put("groupBy", dropDownArray.get(Integer.parseInt(crunchByTypeId) - 1));
        return dropDownObj;
    }

    /**
     * @param returnListMap
     * @param crunchTableName
     * @throws Exception
     * Get the list of category and its count values
     */
    public static void getCloudappCategories(JSONObject returnListMap, String crunchTableName) throws Exception {
        // Rows arrive by descending count, so the sample holds the five most frequent categories.
        int no_of_sampleCategories = 5;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(crunchTableName));
            sq.addSelectColumn(Column.getColumn(crunchTableName, "PRIMARY_CATEGORY"));
            sq.addSelectColumn(Column.getColumn(crunchTableName, "*").count());
            // Sorting by count descending makes the sample the most frequent categories. The sort
            // uses COUNT(*), as the shown count does, so a null category group sorts by its rows.
            sq.addSortColumn(new SortColumn(Column.getColumn(crunchTableName, "*").count(), false));
            List<Column> groupByCols = new ArrayList<Column>();
            groupByCols.add(Column.getColumn(crunchTableName, "PRIMARY_CATEGORY"));
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            sq.setGroupByClause(groupByClause);
            // The raw connection and data set are closed in the finally block whether or not the
            // query succeeds.
            RelationalAPI rapi = DBUtils.getRelationAPI();
            connection = rapi.getConnection();
            dataSet = rapi.executeQuery(sq, connection);
            ArrayList<JSONObject> sampleCategoriesList = new ArrayList<JSONObject>();
            ArrayList<JSONObject> categoriesList = new ArrayList<JSONObject>();
            JSONArray selectedCategoryList = new JSONArray();
            while (dataSet.next()) {
                // Column 1 is the category id, which can be null; column 2 is its row count.
                String value = dataSet.getAsString(1);
                String name = ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(value);

                // A resolved name of "-" is shown as the Uncategorized label.
                if(name != null && (name.equals("-"))) {
                    name=  CasbCloudappConstants.Uncategorized.toString();
                }

                // A null category id is sent as the string "null", both in the selected list and
                // as the option value, so the client can address it like any other category.
                selectedCategoryList.put((value != null) ? value : "null");
                JSONObject category = new JSONObject();
                category.put("value", (value != null) ? value : "null");
                category.put(CasbCloudappConstants.OBJECT_NAME.toString(), name);
                // Every category starts checked and visible, so the initial selection covers all
                // of them, as selectedCategoryList also reflects.
                category.put("checked", true);
                category.put("count", dataSet.getAsLong(2));
                // The display count is the formatted form of the same count, parsed from its
                // string form as a double.
                category.put("displayCount", CasbCommonUtils.formatValue(Double.parseDouble(dataSet.getAsString(2))));
                category.put("is_visible", true);
                categoriesList.add(category);
                if(sampleCategoriesList.size() < no_of_sampleCategories)
                sampleCategoriesList.add(category);
            }
            returnListMap.put("categories", categoriesList);
            returnListMap.put("sampleCategories", sampleCategoriesList);
            returnListMap.put("selectedCategoryList", selectedCategoryList);
        } finally {
            // The data set is closed before the connection it was read from.
            CasbCommonUtils.checkAndClose(dataSet);
            CasbCommonUtils.checkAndClose(connection);
        }
    }
}
