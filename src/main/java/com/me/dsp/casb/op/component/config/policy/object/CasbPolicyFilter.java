/*
 * Holds one CasbPolicyFilter row, which records how its direct filters combine (the condition
 * code) together with a criteria expression and its JSON form. It also lazily loads the
 * CasbPolicyDirectFilter rows that point to it. A fresh instance starts with the AND condition and
 * empty "()" criteria, while getFromDB and getInstance(Row) wrap stored rows. The direct list has
 * two slots: the list loaded from the database and a replacement set through
 * setDirectConfiguration, which getConfiguredDirectList prefers once set. save inserts the row or
 * updates only its changed columns, and after an update reload re-reads the row and clears both
 * lists.
 */
package com.me.dsp.casb.op.component.config.policy.object;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.me.dsp.casb.op.component.config.policy.enums.CasbPolicyFilterCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class CasbPolicyFilter {
    private Row filterRow;

    /**
     * Directs loaded from the database, where null means not loaded yet. For an unsaved filter it
     * stays null, and getOriginalDirectConfList then returns null.
     */
    private ArrayList<CasbPolicyDirectFilter> directConfigurationList;
    /**
     * Replacement list from setDirectConfiguration, held in memory only. save writes no direct
     * rows, and an update through save clears this list via reload.
     */
    private ArrayList<CasbPolicyDirectFilter> updatedDirectConfigurationList;
    private boolean isNewRow;

    public static CasbPolicyFilter getInstance() {
        return new CasbPolicyFilter();
    }

    public static CasbPolicyFilter getFromDB(Long filterId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("CasbPolicyFilter", "FILTER_ID"), filterId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("CasbPolicyFilter", crit);
        if(dObj.isEmpty()) {
            return null;
        }
        return CasbPolicyFilter.getInstance(dObj.getFirstRow("CasbPolicyFilter"));
    }

    /**
     * Unlike CasbPolicyDirectFilter.getInstance, this does not check the row's table name. The
     * wrapper has isNewRow false.
     */
    public static CasbPolicyFilter getInstance(Row row) {
        return new CasbPolicyFilter(row);
    }

    private CasbPolicyFilter() {
        Row filterRow = new Row("CasbPolicyFilter");
        // The defaults are condition AND (value 3), criteria "()" (which counts 0 directs) and an
        // empty JSON string.
        filterRow.set("FILTER_CONDITION", CasbPolicyFilterCondition.AND.getValue());
        filterRow.set("FILTER_CRITERIA", "()");
        filterRow.set("FILTER_CRITERIA_JSON", "");

        initialize(filterRow);
        isNewRow = true;
    }

    private CasbPolicyFilter(Row row) {
        initialize(row);
    } 

    private void initialize(Row row) {
        setFilterRow(row);
        this.directConfigurationList = null;
        this.updatedDirectConfigurationList = null;        
    }

    private void setFilterRow(Row row) {
        this.filterRow = row;
    }

    public Row getFilterRow() {
        return this.filterRow;
    }

    /**
     * Needs a stored FILTER_ID. It replaces the row with a fresh read and drops both direct lists,
     * so they reload on next access.
     */
    public void reload() throws DataAccessException {
        Criteria filterCrit = new Criteria(Column.getColumn("CasbPolicyFilter", "FILTER_ID"), getFilterId(), QueryConstants.EQUAL);
        setFilterRow(CommonDBUtils.optDataFirstRow("CasbPolicyFilter", filterCrit));

        this.directConfigurationList = null;
        this.updatedDirectConfigurationList = null;    
    }

    /**
     * On an unsaved row, generateValues assigns FILTER_ID so the id exists before save. The row
     * still counts as unsaved until save inserts it.
     */
    public Long getFilterId() throws DataAccessException {
        if(!isFetchedRow()) {
            DataAccess.generateValues(getFilterRow());
        }
        return (Long)getFilterRow().get("FILTER_ID");
    }

    public CasbPolicyFilterCondition getFilterCondition() {
        // A stored code that no constant carries yields null from getByValue.
        return CasbPolicyFilterCondition.getByValue((int)getFilterRow().get("FILTER_CONDITION"));
    }

    public String getFilterCriteria() {
        return (String)getFilterRow().get("FILTER_CRITERIA");
    }

    /**
     * The stored string is parsed on every call. The empty default set by the constructor is not
     * valid JSON, so this throws JSONException until a JSON value is set.
     */
    public JSONObject getFilterCriteriaJSON() {
        return new JSONObject((String)getFilterRow().get("FILTER_CRITERIA_JSON"));
    }

    public void setFilterCondition(CasbPolicyFilterCondition conditionType) {
        getFilterRow().set("FILTER_CONDITION",conditionType.getValue());
    }

    public void setFilterCriteria(String criteria) {
        getFilterRow().set("FILTER_CRITERIA", criteria);
    }

    public void setFilterCriteriaJSON(JSONObject criteriaJson) {
        getFilterRow().set("FILTER_CRITERIA_JSON", criteriaJson.toString());
    }

    public void setFilterCriteriaJSON(String criteriaJson) {
        getFilterRow().set("FILTER_CRITERIA_JSON", criteriaJson);
    }

    public boolean isFetchedRow(){
        return !isNewRow && !getFilterRow().hasUVGColInPK();
    }

    public boolean isDirectConfUpdated(){
        return this.updatedDirectConfigurationList !=null;
    }


    /**
     * Returns the pending replacement if one was set, even an empty list. Otherwise it returns the
     * lazily loaded stored list.
     */
    public ArrayList<CasbPolicyDirectFilter> getConfiguredDirectList() throws DataAccessException{
        if(!isDirectConfUpdated()) {
            return getOriginalDirectConfList();
        }
        return this.updatedDirectConfigurationList;
    }
    
    public ArrayList<CasbPolicyDirectFilter> getOriginalDirectConfList() throws DataAccessException{
        if(this.directConfigurationList==null){
            loadDirectConfiguration();
        }
        return this.directConfigurationList;
    }

    /**
     * Queries every CasbPolicyDirectFilter row with this FILTER_ID and wraps each through
     * getInstance, which accepts them because they come from that table. An unsaved filter skips
     * the query and leaves the list null.
     */
    private void loadDirectConfiguration() throws DataAccessException{
        if(!isFetchedRow()){
            return;
        }

        Criteria filterCrit = new Criteria(Column.getColumn("CasbPolicyDirectFilter","FILTER_ID"), getFilterId(),QueryConstants.EQUAL);
        this.directConfigurationList = CommonUtil.getPersistence().get("CasbPolicyDirectFilter", filterCrit)
                                        .getRowsAsStream("CasbPolicyDirectFilter")
                                        .map(row -> CasbPolicyDirectFilter.getInstance(row))
                                        .collect(Collectors.toCollection(ArrayList::new));
        
    }

    public JSONObject getAsJson() throws JSONException, DataAccessException{
        JSONObject filterJson = getFilterRow().getAsJSON();
        // Unsaved filters report filter_id as "new" instead of any generated key.
        if(!isFetchedRow()) {
            filterJson.put("FILTER_ID".toLowerCase(),"new");
        }
        return filterJson;
    }

    /**
     * Keeps the caller's list reference as given; the list is not copied.
     */
    public void setDirectConfiguration(ArrayList<CasbPolicyDirectFilter> newDirectConfList){
        this.updatedDirectConfigurationList=newDirectConfList;
    }

    
    /**
     * Counts every number. "(1 AND 2) OR 3" gives 3, "()" gives 0, and a two-digit id such as 12
     * counts as 1.
     */
    public int getDirectCountFromCriteria(){
        String criteriaPattern = getFilterCriteria();
        Pattern pattern=Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(criteriaPattern);
        int count=0;
        while(matcher.find()){
            count++;
        }
        return count;
    }

    public boolean isFilterChanged() {
        return getFilterRow().getChangedColumnIndices()!=null;
    }

    /**
     * Returns this for chaining. On insert, the row returned by addNewRow replaces the local one
     * and isNewRow is cleared, so later saves take the update path.
     */
    public CasbPolicyFilter save() throws DataAccessException {
        if(!isFetchedRow()) {
            setFilterRow(CommonDBUtils.addNewRow(this.filterRow));
            isNewRow = false;
        }else if(isFilterChanged()) {
            List changedColumns = getFilterRow().getChangedColumnIndices();
            HashMap<String, Object> changedMap = new HashMap();
            // column indices of the CasbPolicyFilter table
            if(changedColumns.contains(2)) {
                // The condition is written as its enum value, read back through
                // getFilterCondition.
                changedMap.put("FILTER_CONDITION", getFilterCondition().getValue());
            }

            if(changedColumns.contains(3)) {
                changedMap.put("FILTER_CRITERIA", getFilterCriteria());
            }

            if(changedColumns.contains(4)){
                changedMap.put("FILTER_CRITERIA_JSON", getFilterRow().get("FILTER_CRITERIA_JSON"));
            }

            Criteria filterCrit = new Criteria(Column.getColumn("CasbPolicyFilter", "FILTER_ID"), getFilterId(), QueryConstants.EQUAL);
            CommonDBUtils.updateTableColumns("CasbPolicyFilter", filterCrit, changedMap);
            // reload re-reads the row and also drops both direct lists, including any list set
            // through setDirectConfiguration.
            reload();
        }
        return this;
    }

}
