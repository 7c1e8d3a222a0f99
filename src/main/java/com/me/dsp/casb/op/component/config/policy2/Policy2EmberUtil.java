/*
 * Builds the JSON behind a policy overview page from CpPolicyCreatorEntries rows, in one of two
 * layouts chosen by the request's VIEW_BY: "application" or, for any other value, control.
 * getPolicy2FilterData builds one dropdown per filter column, listing the distinct stored values
 * with localized labels after a leading "all" entry. getFilterCriteria turns the chosen dropdown
 * values into a query Criteria. getPolicy2List runs the joined query under that criteria, folds
 * each row into Policy2ViewByApp or Policy2ViewByControl groups held in an insertion-ordered map,
 * and serializes the groups into an array. getUIValue maps a stored name to its display column
 * using a lookup table already loaded in memory.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy2EmberUtil
{
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    
    /**
     * Returns one key per filter column, each holding "selectedValue" and "list"; any failure is
     * logged and the columns completed so far are returned.
     */
    public static JSONObject getPolicy2FilterData(JSONObject reqJSON)
        throws Exception
    {
        Connection connection =  null;
        DataSet dataSet = null;
        JSONObject resultJSON = new JSONObject();
        // The four arrays in each set are read by the same index i, so position i must describe
        // the same column, lookup table, join column and UI column; application view has one
        // filter, control view three.
        String[] appFilterColumns = new String[]  {"CP_SUITE"};
        String[] appFilterEqTables = new String[]  {"CpSuites"};
        String[] appFilterEqColumns = new String[]  {"SUITE_NAME"};
        String[] appFilterUIColumns = new String[]  {"SUITE_UI_NAME"};
        String[] controlFilterColumns = new String[] {"OBJECT","ACTIVITY","DLP_ACTION"};
        String[] controlFilterEqTables = new String[] {"CpObjects","CpActivities","CpActions"};
        String[] controlFilterEqColumns = new String[] {"OBJECT_NAME","ACTIVITY_NAME","ACTION_NAME"};
        String[] controlFilterUIColumns = new String[] {"OBJECT_UI_NAME","ACTIVITY_UI_NAME","ACTION_UI_NAME"};
        try
        {
            JSONObject filterJsonData = reqJSON.optJSONObject("FILTER_DATA");
            // getString throws when VIEW_BY is absent, which lands in the catch below and yields
            // an empty result.
            Boolean isApplicationBasedView = reqJSON.getString("VIEW_BY").equalsIgnoreCase("application") ? true : false;
            AdapterI18NBase rb = I18NUtils.getInstance();
            
            // One shared instance heads every list and is the default selection for every column.
            JSONObject entryAll = new JSONObject();
            entryAll.put("value", "all");
            entryAll.put("OBJECT_NAME", rb.getString("fap.common.all"));
            
            RelationalAPI rapi = DBUtils.getRelationAPI();
            connection = rapi.getConnection();
            
            for (int i = 0; i < (isApplicationBasedView ? appFilterColumns.length: controlFilterColumns.length) ; i++)
            {
                String column = isApplicationBasedView ? appFilterColumns[i] : controlFilterColumns[i];
                String table = isApplicationBasedView ? appFilterEqTables[i] : controlFilterEqTables[i];
                String eqColumn = isApplicationBasedView ? appFilterEqColumns[i] : controlFilterEqColumns[i];
                String uiColumn = isApplicationBasedView ? appFilterUIColumns[i] : controlFilterUIColumns[i];
                
                JSONObject columnFilterResult = new JSONObject();
                JSONArray columnFilterListEntries = new JSONArray();
                columnFilterListEntries.put(entryAll);
                
                // Selects the column's raw values, left joined to its lookup table so values
                // without a lookup row still appear, and grouped by value plus PRIORITY so each
                // value comes back once, ordered by the lookup PRIORITY.
                SelectQuery sq =  new SelectQueryImpl(Table.getTable("CpPolicyCreatorEntries"));
                List<Column> appSelectCols = new ArrayList<Column>();
                appSelectCols.add(Column.getColumn("CpPolicyCreatorEntries", column));
                sq.addSelectColumns(appSelectCols);
                
                Join cpPolicyCreatorEntriesColToPolicyColMappingJoin = new Join("CpPolicyCreatorEntries", table, new String[]{column}, new String[]{eqColumn}, Join.LEFT_JOIN);
                sq.addJoin(cpPolicyCreatorEntriesColToPolicyColMappingJoin);
                
                SortColumn sortColumn = new SortColumn(table, "PRIORITY", Boolean.TRUE);
                sq.addSortColumn(sortColumn);
                
                List<Column> groupByCols = new ArrayList<Column>();
                groupByCols.add(Column.getColumn("CpPolicyCreatorEntries", column));
                groupByCols.add(Column.getColumn(table, "PRIORITY"));
                GroupByClause groupByClause = new GroupByClause(groupByCols);
                sq.setGroupByClause(groupByClause);
                
                // Closes the previous column's result before the variable is reused; the last one
                // is closed in finally.
                if(dataSet != null)
                {
                    dataSet.close();
                }
                dataSet = rapi.executeQuery(sq, connection);
                
                // Echoes the client's current choice for this column, or "all" when there is no
                // filter data or no entry for the column.
                JSONObject selectedValue = filterJsonData != null ? filterJsonData.optJSONObject(column) : null;
                
                if(selectedValue == null)
                {
                    columnFilterResult.put("selectedValue", entryAll);
                }
                else
                {
                    columnFilterResult.put("selectedValue", selectedValue);
                }
                
                // Loads the whole lookup table once per column so each value's display name is
                // resolved in memory by getUIValue instead of by a query per value.
                SelectQuery uiTableSq =  new SelectQueryImpl(new Table(table));
                uiTableSq.addSelectColumn(Column.getColumn(table, "*"));
                DataObject uiTableDObj = DBUtils.getPersistence().get(uiTableSq);
                
                // Insertion order keeps the query's priority order and the set drops repeats, e.g.
                // action arrays ["a","b"] and ["b","c"] give a, b, c.
                Set<String> colFilterData = new LinkedHashSet<String>();
                
                while(dataSet.next())
                {
                    String value = dataSet.getAsString(1);
                    // DLP_ACTION holds a JSON array of actions
                    if(column.equalsIgnoreCase("DLP_ACTION"))
                    {
                        // The stored text must parse as a JSON array; a parse error ends the loop
                        // through the outer catch and returns only the columns already built.
                        JSONArray dlpActionJsonArr = new JSONArray(value);
                        dlpActionJsonArr.forEach(entry -> colFilterData.add(entry.toString()));
                    }
                    else
                    {
                        colFilterData.add(value);
                    }
                }
                
                for (String colFilt : colFilterData)
                {
                    HashMap<String,Object> entry = new HashMap<String,Object>();
                    entry.put("value", colFilt);
                    // The display name found in the lookup table, or the raw value, is then used
                    // as an i18n key.
                    entry.put("OBJECT_NAME", rb.getString(getUIValue(table, eqColumn, uiColumn, colFilt, uiTableDObj)));
                    columnFilterListEntries.put(entry);
                }
                
                columnFilterResult.put("list", columnFilterListEntries);
                
                resultJSON.put(column, columnFilterResult);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO, "CASB - Policy2EmberUtil - getPolicy2FilterData - Exception", ex);
        }
        finally
        {
            if(connection != null)
            {
                connection.close();
            }
            if(dataSet != null)
            {
                dataSet.close();
            }
        }

        return resultJSON;
    }

    /**
     * Finds the row whose eqColName equals value and returns its uiColName; with no match the raw
     * value is returned, e.g. "X" absent from the table gives "X".
     */
    public static String getUIValue(String tableName, String eqColName, String uiColName, String value, DataObject uiTabledObj)
        throws Exception
    {
        Criteria filterCrit = new Criteria(Column.getColumn(tableName, eqColName), value, QueryConstants.EQUAL);
        Row resultRow = uiTabledObj.getRow(tableName, filterCrit);
        return resultRow != null ? (String) resultRow.get(uiColName) : value;
    }

    /**
     * Returns one JSON object per group: a suite and service pair in application view, or whatever
     * key Policy2ViewByControl groups by in control view.
     */
    public static JSONArray getPolicy2List(JSONObject requestJson) 
        throws Exception
    {
        JSONArray resultJSONArray = new JSONArray();
        I18NUtils.getInstance();
        
        Boolean isApplicationBasedView = requestJson.getString("VIEW_BY").equalsIgnoreCase("application") ? true : false;  
        
        SelectQuery sq = new SelectQueryImpl(new Table("CpPolicyCreatorEntries"));
        
        // Null when no filter narrows the result, in which case every entry is read.
        Criteria selectCrit = getFilterCriteria(requestJson);
        
        if (selectCrit != null) {
	        sq.setCriteria(selectCrit);   
        }
        
        // Left joins keep entries without a matching lookup row; for those entries the lookups
        // inside the loop below return null rows.
        Join cpPolicyCreatorEntriesToSuitesJoin   = new Join("CpPolicyCreatorEntries", "CpSuites", new String[] {"CP_SUITE"}          , new String[]{"SUITE_NAME"}   , Join.LEFT_JOIN);
        Join cpPolicyCreatorEntriesToServicesJoin = new Join("CpPolicyCreatorEntries", "CpServices", new String[] {"CP_CLOUD_SERVICE"}, new String[]{"SERVICE_NAME"}, Join.LEFT_JOIN);
        Join cpPolicyCreatorEntriesToObjectsJoin  = new Join("CpPolicyCreatorEntries", "CpObjects", new String[] {"OBJECT"}            , new String[]{"OBJECT_NAME"} , Join.LEFT_JOIN);
        Join cpPolicyCreatorEntriesToActivityJoin = new Join("CpPolicyCreatorEntries", "CpActivities", new String[] {"ACTIVITY"}       , new String[]{"ACTIVITY_NAME"}, Join.LEFT_JOIN);
        
        sq.addJoin(cpPolicyCreatorEntriesToSuitesJoin);
        sq.addJoin(cpPolicyCreatorEntriesToServicesJoin);
        sq.addJoin(cpPolicyCreatorEntriesToObjectsJoin);
        sq.addJoin(cpPolicyCreatorEntriesToActivityJoin);
        
        // Selecting every column of every joined table puts the lookup rows into the DataObject,
        // which is what the per-row getRow calls below read from.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        
        // Sort index 0 is the primary order: suite, service, object for application view, and
        // object, suite, service for control view.
        SortColumn suiteSort =  new SortColumn(Column.getColumn("CpSuites", "PRIORITY"), Boolean.TRUE);
        SortColumn serviceSort =  new SortColumn(Column.getColumn("CpServices", "PRIORITY"), Boolean.TRUE);
        SortColumn objectSort =  new SortColumn(Column.getColumn("CpObjects", "PRIORITY"), Boolean.TRUE);
        
        if (isApplicationBasedView)
        {
            sq.addSortColumn(suiteSort,   0);
            sq.addSortColumn(serviceSort, 1);
            sq.addSortColumn(objectSort,  2);
        }
        else
        {
            sq.addSortColumn(objectSort,  0);
            sq.addSortColumn(suiteSort,   1);
            sq.addSortColumn(serviceSort, 2);
        }
        
        // fetch the rows
        DataObject dObj = DBUtils.getPersistence().get(sq);
        
        // Keyed by each view class's own grouping key, so rows for the same group merge into one
        // object, and groups stay in first-seen order.
        Map resultMap =  new LinkedHashMap();
        
        // One data manager serves every row; the view classes use it to decide whether each
        // combination already has an enabled policy.
        AdapterPolicy2DataManagerBase dataManager =  ImplSwitcher.getNewInstance(AdapterPolicy2DataManagerBase.class);
        
        Iterator itr = dObj.getRows("CpPolicyCreatorEntries");

        while (itr.hasNext())
        {
            Row row =  (Row) itr.next();
            
            String suite = (String) row.get("CP_SUITE");
            // Joined rows are found by name, not by row position, because the DataObject holds
            // each table's rows separately.
            Row suiteRow = dObj.getRow("CpSuites", new Criteria(Column.getColumn("CpSuites", "SUITE_NAME"), suite,QueryConstants.EQUAL));
            
            String cloudApp = (String) row.get("CP_CLOUD_SERVICE");
            Row cloudappRow = dObj.getRow("CpServices", new Criteria(Column.getColumn("CpServices", "SERVICE_NAME"), cloudApp,QueryConstants.EQUAL));
            
            String object = (String) row.get("OBJECT");
            Row objectRow = dObj.getRow("CpObjects", new Criteria(Column.getColumn("CpObjects", "OBJECT_NAME"), object,QueryConstants.EQUAL));
            
            String activity = (String) row.get("ACTIVITY");
            Row activityRow = dObj.getRow("CpActivities", new Criteria(Column.getColumn("CpActivities", "ACTIVITY_NAME"), activity,QueryConstants.EQUAL));
            
            // DLP_ACTION is read as JSON array text; text that does not parse is split on commas
            // instead, e.g. "a,b" gives ["a","b"].
            String actions = (String) row.get("DLP_ACTION");
            JSONArray actionJsonArr = null;
            try
            {
                actionJsonArr = new JSONArray(actions);
            }
            catch(JSONException ex)
            {
                actionJsonArr = new JSONArray(Arrays.asList(actions.split(",")));
            }
           
            if (isApplicationBasedView)
            {                       
                Policy2ViewByApp.addData(suite, cloudApp, object, activity, suiteRow, cloudappRow, objectRow, activityRow, resultMap, actionJsonArr, dataManager);
            }
            else
            {
                // Control view also receives the filter data.
                JSONObject filterData = requestJson.optJSONObject("FILTER_DATA");
                Policy2ViewByControl.addData(suite, cloudApp, object, activity, suiteRow, cloudappRow, objectRow, activityRow, resultMap, actionJsonArr, filterData, dataManager);
            }
        }
        
        // The cast matches the view chosen above, since every value in the map was created by that
        // same view's addData.
        resultMap.forEach((key,value) -> {
            
            if (isApplicationBasedView)
            {
                Policy2ViewByApp app = (Policy2ViewByApp)value;
                resultJSONArray.put(app.getAsJsonObject());
            }
            else
            {
                Policy2ViewByControl control = (Policy2ViewByControl)value;
                resultJSONArray.put(control.getAsJsonObject());
            } 
        });
        
        return resultJSONArray;
    }
    
    /**
     * Application view filters on CP_SUITE only; control view filters on OBJECT and ACTIVITY
     * joined with AND. A value of "all" in any letter case, or a missing value, adds no condition.
     * Example: OBJECT "file" with ACTIVITY "all" gives just OBJECT = "file". Returns null when no
     * condition applies.
     */
    public static Criteria getFilterCriteria(JSONObject reqJson)
    {
        Criteria resultCrit = null;
        String viewBy = reqJson.getString("VIEW_BY");
        JSONObject filterData = reqJson.optJSONObject("FILTER_DATA");

        if (filterData != null)
        {
            if (viewBy.equalsIgnoreCase("application"))
            {
                JSONObject suiteFilterDataJSON = filterData.optJSONObject("CP_SUITE");
                if (suiteFilterDataJSON != null)
                {
                    // A column entry that has no "value" key counts as "all".
                    String suiteFilterData = suiteFilterDataJSON.optString("value", "all");
                    if (! "all".equalsIgnoreCase(suiteFilterData))
                    {
                        resultCrit =  new Criteria(Column.getColumn("CpPolicyCreatorEntries", "CP_SUITE"), suiteFilterData,QueryConstants.EQUAL);
                    }
                }
            }
            else
            {
                JSONObject objectFilterDataJSON = filterData.optJSONObject("OBJECT");
                if (objectFilterDataJSON != null)
                {
                    String objectFilterData = objectFilterDataJSON.optString("value", "all");
                    if (!"all".equalsIgnoreCase(objectFilterData))
                    {
                        resultCrit =  new Criteria(Column.getColumn("CpPolicyCreatorEntries", "OBJECT"), objectFilterData,QueryConstants.EQUAL);
                    }
                }
                
                JSONObject activityFilterDataJSON  = filterData.optJSONObject("ACTIVITY");
                if (activityFilterDataJSON != null)
                {
                    String activityFilterData = activityFilterDataJSON.optString("value",  "all");
                    if (! "all".equalsIgnoreCase(activityFilterData))
                    {
                        // The activity condition stands alone when no object condition was set,
                        // otherwise it is ANDed onto it.
                        if (resultCrit == null)
                        {
                            resultCrit =  new Criteria(Column.getColumn("CpPolicyCreatorEntries", "ACTIVITY"), activityFilterData,QueryConstants.EQUAL);
                        }
                        else
                        {
                            resultCrit = resultCrit.and(new Criteria(Column.getColumn("CpPolicyCreatorEntries", "ACTIVITY"), activityFilterData, QueryConstants.EQUAL));
                        }
                    }
                }
            }
        }
        
        return resultCrit;
    }
}
