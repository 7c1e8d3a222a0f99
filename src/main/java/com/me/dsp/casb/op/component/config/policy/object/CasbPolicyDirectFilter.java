/*
 * Holds one row of the CasbPolicyDirectFilter table, a single parameter/operator/value condition
 * tied to a CasbPolicyFilter through FILTER_ID, and persists it. New instances come from the
 * builder, which confirms the parent filter exists before copying each field into the row. Stored
 * instances come from getDirectFromDB or getInstance over a fetched row. save either inserts the
 * row or, for a fetched row with changed columns, writes only those columns and then re-reads the
 * row. The isNewRow flag and the key's generated state together choose the save path and whether
 * DIRECT_ID is generated on demand.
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
import com.me.dsp.casb.op.component.config.policy.CasbDspPolicyManager;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectConstants;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectOperators;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one CasbPolicyDirectFilter row. A row built here counts as unsaved until save inserts it,
 * even once its key is generated, as does a row whose primary key still holds an ungenerated value.
 */
public class CasbPolicyDirectFilter {
    /**
     * The wrapped persistence row. save replaces it with the inserted or re-read row, so
     * references taken earlier from getDirecFilterRow point to the old object.
     */
    private Row directFilterRow;
    /**
     * Set only by the no-argument constructor and cleared by save after insert. Wrappers made from
     * a Row start false.
     */
    private boolean isNewRow;

    /**
     * Returns null when no CasbPolicyFilter row has filterId, so no direct filter is created for a
     * missing parent.
     */
    private static CasbPolicyDirectFilter createDirect(Long filterId) throws DataAccessException{
        CasbPolicyDirectFilter directFilter = new CasbPolicyDirectFilter();
        
        if(!directFilter.mapwithFilter(filterId)) {
            return null;
        }
        return directFilter;
    }

    /**
     * Sets FILTER_ID only after confirming the value exists in CasbPolicyFilter.FILTER_ID.
     * Otherwise the row is left untouched and false is returned.
     */
    private Boolean mapwithFilter(Long filterId) throws DataAccessException {
        if(CommonDBUtils.isValueinTable("CasbPolicyFilter", "FILTER_ID",filterId)) {
            getDirecFilterRow().set("FILTER_ID", filterId);
            return true;
        }
        return false;
    }

    /**
     * Looks the row up by DIRECT_ID and returns null when nothing matches. Otherwise it wraps the
     * first row, which getInstance accepts because the table name matches.
     */
    public static CasbPolicyDirectFilter getDirectFromDB(Long directFilterId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("CasbPolicyDirectFilter", "DIRECT_ID"), directFilterId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("CasbPolicyDirectFilter", crit);
        if(dObj.isEmpty()) {
            return null;
        }
        return CasbPolicyDirectFilter.getInstance(dObj.getFirstRow("CasbPolicyDirectFilter"));
    }

    public static CasbPolicyDirectFilter getInstance(Row row) {
        // A row from any other table yields null rather than an exception.
        if(!"CasbPolicyDirectFilter".equals(row.getTableName())){
            return null;
        }
        return new CasbPolicyDirectFilter(row);
    }


    /**
     * The six data columns start as explicit nulls. FILTER_ID is set afterwards by mapwithFilter,
     * and DIRECT_ID is generated on demand.
     */
    CasbPolicyDirectFilter() {
        Row row = new Row("CasbPolicyDirectFilter");
        row.set("DIRECT_UI_ID", null);
        row.set("DIRECT_NAME", null);
        row.set("DIRECT_DESCRIPTION", null);
        row.set("DIRECT_PARAM_NAME", null);
        row.set("DIRECT_OPERATION", null);
        row.set("DIRECT_PARAM_VALUE", null);
        setDirectFilterRow(row);
        isNewRow = true;
    }

    public static CasbDirectFilterBuilder getDirectBuilder(Long filter_id) {
        return new CasbDirectFilterBuilder(filter_id);
    }

    /**
     * Collects values and applies them all in build. Until build runs nothing reaches the
     * database, build itself only checks the parent filter, and nothing is inserted until save.
     */
    public static class CasbDirectFilterBuilder {
        private Long filter_id;
        private Integer direct_ui_id;
        private String direct_name;
        private String direct_description;
        private String direct_param_name;
        /**
         * A primitive int, so a builder on which operation is never called writes 0 as
         * DIRECT_OPERATION.
         */
        private int direct_operation;
        private String direct_param_value;


        private CasbDirectFilterBuilder(Long filter_id) {
            this.setFilterId(filter_id);
        }

        public CasbDirectFilterBuilder setFilterId(Long filter_id) {
            this.filter_id = filter_id;
            return this;
        }

        public CasbDirectFilterBuilder uIId(Integer direct_ui_id) {
            this.direct_ui_id = direct_ui_id;
            return this;
        }

        public CasbDirectFilterBuilder name(String direct_name) {
            this.direct_name = direct_name;
            return this;
        }

        public CasbDirectFilterBuilder description(String direct_description) {
            this.direct_description = direct_description;
            return this;
        }

        public CasbDirectFilterBuilder paramName(String direct_param_name) {
            this.direct_param_name = direct_param_name;
            return this;
        }

        public CasbDirectFilterBuilder operation(int direct_operation) {
            this.direct_operation = direct_operation;
            return this;
        }

        public CasbDirectFilterBuilder paramValue(String direct_param_value) {
            this.direct_param_value = direct_param_value;
            return this;
        }

        /**
         * Builder fields left unset, other than operation, are written as null, matching the
         * constructor defaults. The result is still unsaved.
         */
        public CasbPolicyDirectFilter build() throws DataAccessException {
            CasbPolicyDirectFilter directFilter = createDirect(this.filter_id);
            directFilter.changeDirectUIID(this.direct_ui_id);
            directFilter.changeDirectName(this.direct_name);
            directFilter.changeDirectDescription(this.direct_description);
            directFilter.changeDirectParamName(this.direct_param_name);
            directFilter.changeDirectOperation(this.direct_operation);
            directFilter.changeDirectParamValue(this.direct_param_value);

            return directFilter;
        }
    }

    CasbPolicyDirectFilter(Row row) {
        setDirectFilterRow(row);
    }

    private void setDirectFilterRow(Row row) {
        this.directFilterRow = row;
    }

    public Row getDirecFilterRow() {
        return this.directFilterRow;
    }

    /**
     * For an unsaved row, generateValues fills DIRECT_ID so the id can be used before the insert.
     * For a fetched row the stored value is simply read.
     */
    public Long getDirectId() throws DataAccessException {
        if(!isFetchedRow()) {
            DataAccess.generateValues(getDirecFilterRow());
        }
        return (Long)getDirecFilterRow().get("DIRECT_ID");
    }

    /**
     * Requires DIRECT_UI_ID to be set, because unboxing a null value throws NullPointerException.
     * getDirectOperation has the same requirement.
     */
    public int getDirectUIID() {
        return (Integer)getDirecFilterRow().get("DIRECT_UI_ID");
    }

    public String getDirectParamName() {
        return (String)getDirecFilterRow().get("DIRECT_PARAM_NAME");
    }

    public int getDirectOperation() {
        return (Integer)getDirecFilterRow().get("DIRECT_OPERATION");
    }

    public String getDirectParamValue() {
        return (String)getDirecFilterRow().get("DIRECT_PARAM_VALUE");
    }

    public String getDirectName() {
        return (String)getDirecFilterRow().get("DIRECT_NAME");
    }
    
    public String getDirectDescription() {
        return (String)getDirecFilterRow().get("DIRECT_DESCRIPTION");
    }

    private void changeDirectUIID(Integer directUIID) {
        getDirecFilterRow().set("DIRECT_UI_ID", directUIID);
    }

    private void changeDirectName(String name) {
        getDirecFilterRow().set("DIRECT_NAME",name);
    }

    private void changeDirectDescription(String description) {
        getDirecFilterRow().set("DIRECT_DESCRIPTION", description);
    }

    private void changeDirectParamName(String paramName) {
        getDirecFilterRow().set("DIRECT_PARAM_NAME", paramName);
    }

    private void changeDirectOperation(int operation) {
        getDirecFilterRow().set("DIRECT_OPERATION", operation);
    }

    private void changeDirectParamValue(String paramValue) {
        getDirecFilterRow().set("DIRECT_PARAM_VALUE", paramValue);
    }

    /**
     * Both conditions must hold. Either a wrapper built by the no-argument constructor or a key
     * still holding an ungenerated value makes the row count as unsaved, and that choice drives
     * getDirectId, getAsJson and save.
     */
    public boolean isFetchedRow() {
        return !isNewRow && !getDirecFilterRow().hasUVGColInPK();
    }

    public JSONObject getAsJson() throws JSONException, DataAccessException{
        JSONObject returnJSON = getDirecFilterRow().getAsJSON();
        if(!isFetchedRow()) {
            // The lowercase direct_id key is overwritten with "new" for unsaved rows, so clients
            // can tell them from stored ones even when an id was already generated.
            returnJSON.put("DIRECT_ID".toLowerCase(), "new");
        }
        return returnJSON;
    }

    /**
     * Builds a throwaway wrapper that is never saved and has no FILTER_ID. It is preset to UI id
     * 1, the domain field, the equals operator and an empty value, and then handed to
     * CasbDspPolicyManager to shape for the UI.
     */
    public static JSONObject getDefaultEmptyDirectForUI() throws JSONException, DataAccessException {
        CasbPolicyDirectFilter directFilter = new CasbPolicyDirectFilter();
        directFilter.changeDirectUIID(1);
        directFilter.changeDirectParamName(PolicyDirectConstants.COMMON_FIELDNAMES.DOMAIN.getValue());
        directFilter.changeDirectOperation(PolicyDirectOperators.COMMON_OPERATORS.EQUALS.operatorId());
        directFilter.changeDirectParamValue("");

        return CasbDspPolicyManager.getDirectFilterForUI(directFilter);
    }

    public boolean isDirectFilterChanged() {
        // Any non-null list of changed indices counts as a change.
        return getDirecFilterRow().getChangedColumnIndices() != null;
    }

    /**
     * Unsaved rows are inserted whole, fetched rows send only their changed columns, and a fetched
     * row with no changes does nothing.
     */
    public void save() throws DataAccessException {
        if(!isFetchedRow()) {
            // The row returned by addNewRow replaces the local one and isNewRow is cleared, so the
            // next save takes the update path.
            setDirectFilterRow(CommonDBUtils.addNewRow(directFilterRow));
            isNewRow = false;
        }else if(isDirectFilterChanged()) {
            // Values are read back through the getters, so each changed column is written with the
            // row's current contents.
            List changedColumns = getDirecFilterRow().getChangedColumnIndices();
            HashMap<String, Object> changedMap = new HashMap();
            
            // column indices of the CasbPolicyDirectFilter table
            if(changedColumns.contains(7)) {
                changedMap.put("DIRECT_NAME", getDirectName());
            }
            
            if(changedColumns.contains(2)) {
               changedMap.put("DIRECT_UI_ID", getDirectUIID());
            }

            if(changedColumns.contains(8)) {
                changedMap.put("DIRECT_DESCRIPTION", getDirectDescription());
            }

            if(changedColumns.contains(5)) {
                changedMap.put("DIRECT_OPERATION", getDirectOperation());
            }

            if(changedColumns.contains(4)) {
                changedMap.put("DIRECT_PARAM_NAME", getDirectParamName());
            }

            if(changedColumns.contains(6)) {
                changedMap.put("DIRECT_PARAM_VALUE", getDirectParamValue());
            }
            
            // The row is fetched at this point, so getDirectId reads the stored key. After the
            // update the row is re-read from the table so it reflects the stored values.
            Criteria directFilterCrit = new Criteria(Column.getColumn("CasbPolicyDirectFilter", "DIRECT_ID"), getDirectId(), QueryConstants.EQUAL);
            CommonDBUtils.updateTableColumns("CasbPolicyDirectFilter", directFilterCrit, changedMap);
            setDirectFilterRow(CommonDBUtils.optDataFirstRow("CasbPolicyDirectFilter", directFilterCrit));
        }
    }
}
