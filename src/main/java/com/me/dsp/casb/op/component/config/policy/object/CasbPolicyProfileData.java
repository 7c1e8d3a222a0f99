/*
 * Wraps one CasbPolicyProfileToFilterMapping row, which links a policy profile to an optional
 * request filter id, an optional response filter id and an IS_PREDEFINED_FILTER flag. getInstance
 * loads the row, and the filter objects are then fetched from their ids on first use and cached.
 * The replace methods delete the old filter row, save the new filter, update the in-memory row,
 * write all three columns back through updateProfileToFilterMapping and then bump the profile's
 * modification time. replaceIsPredefined changes only the in-memory row, so its value reaches the
 * database only when a later filter replacement writes the mapping.
 */
package com.me.dsp.casb.op.component.config.policy.object;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.policy.DspPolicyProfileManager;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.HashMap;

public class CasbPolicyProfileData {
	
	/**
	 * Backing mapping row; the id getters read it and the replace methods change it in memory
	 * before it is written back.
	 */
	Row profileToFilterMap;
	private CasbPolicyFilter requestFilter;
	private CasbPolicyFilter responseFilter;
	
	
	/**
	 * Returns null when the profile has no mapping row; if several rows match, only the first is
	 * used.
	 */
	public static CasbPolicyProfileData getInstance(Long profile_id) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("CasbPolicyProfileToFilterMapping", "PROFILE_ID"),profile_id,QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("CasbPolicyProfileToFilterMapping",crit);
		if(dObj.isEmpty()) {
			return null;
		}
		else {
			return new CasbPolicyProfileData(dObj.getFirstRow("CasbPolicyProfileToFilterMapping"));
		}
		
	}
	
	private CasbPolicyProfileData(Row row) throws DataAccessException{
		initialize(row);
	}
	
	/**
	 * Filters start unset so that the first getRequestFilter or getResponseFilter call loads them
	 * from the ids held in the row.
	 */
	private void initialize(Row row) throws DataAccessException{
		setProfileToFilterMap(row);
		setRequestFilter(null);
		setResponseFilter(null);
	}

	public Row getProfileDataRow() {
		return profileToFilterMap;
	}

	private void setProfileToFilterMap(Row profileToFilterMap) {
		this.profileToFilterMap = profileToFilterMap;
	}
	
	/**
	 * A null id yields null, and because null is not cached, the lookup is repeated on every call.
	 */
	public CasbPolicyFilter getRequestFilter() throws DataAccessException {
		if(requestFilter==null){
			requestFilter = loadFilter("REQUEST_FILTER");
		}
		return requestFilter;
	}

	private void setRequestFilter(CasbPolicyFilter requestFilter) {
		this.requestFilter = requestFilter;
	}

	public CasbPolicyFilter getResponseFilter() throws DataAccessException {
		if(responseFilter==null){
			responseFilter = loadFilter("RESPONSE_FILTER");
		}
		return responseFilter;
	}

	private void setResponseFilter(CasbPolicyFilter responseFilter) {
		this.responseFilter = responseFilter;
	}
	
	/**
	 * Turns the column name into an id through getFilterId and loads that filter; an unknown name
	 * or a null id gives null.
	 */
	private CasbPolicyFilter loadFilter(String filterName) throws DataAccessException {
		Long filterId = getFilterId(filterName);
		if(filterId !=null){
			return CasbPolicyFilter.getFromDB(filterId);
		}
		else {
			return null;
		}
	}
	
	public Long getProfileId() {
		return getProfileDataRow().getLong("PROFILE_ID");
	}
	
	public Long getRequestFilterId() {
		return getProfileDataRow().getLong("REQUEST_FILTER");
	}
	
	public Long getResponseFilterId() {
		return getProfileDataRow().getLong("RESPONSE_FILTER");
	}
	
	public Boolean isPredefinedFilter() throws DataAccessException {
		return getProfileDataRow().getBoolean("IS_PREDEFINED_FILTER");
	}
	
	public void deleteRequestFilter() throws DataAccessException {
		if (getRequestFilterId() != null) {
			deleteFilter(getRequestFilterId());
		}
	}
	
	public void deleteResponseFilter() throws DataAccessException {
		if (getResponseFilterId() != null) {
			deleteFilter(getResponseFilterId());
		}
	}
	
	/**
	 * Removes the CasbPolicyFilter rows whose FILTER_ID equals the given id; the mapping row keeps
	 * that id until a replace writes it.
	 */
	private void deleteFilter(Long filter_id) throws DataAccessException {
		Criteria deleteCrit = new Criteria(Column.getColumn("CasbPolicyFilter", "FILTER_ID"), filter_id, QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(deleteCrit);
	}
	
	/**
	 * Clears this profile's CpPredefinedFilterConf rows unless the flag is true; deleteAllData
	 * passes null, so there the predefined configuration is always removed.
	 */
	public void deletePredefinedFilter(Boolean isPredefined) throws DataAccessException {
		if (isPredefined == null || !isPredefined) {
			Criteria deleteCrit = new Criteria(Column.getColumn("CpPredefinedFilterConf", "PROFILE_ID"), getProfileId(), QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(deleteCrit);
		}
	}
	
	/**
	 * Deletes only the filters and the predefined configuration; the mapping row itself is left in
	 * place.
	 */
	public void deleteAllData() throws DataAccessException {
		
		deleteRequestFilter();
		deleteResponseFilter();
		deletePredefinedFilter(null);

	}
	
	/**
	 * The flag is set first so that the mapping write done inside replaceRequestFilter also stores
	 * the new IS_PREDEFINED_FILTER value.
	 */
	public void replaceFilters(CasbPolicyFilter requestFilter, CasbPolicyFilter responseFilter, Boolean isPredefined) throws DataAccessException {
		
		replaceIsPredefined(isPredefined);
		replaceRequestFilter(requestFilter);
		replaceResponseFilter(responseFilter);
		
	}
	
	/**
	 * Deleting first means the old filter row is gone even when the new filter is null or its save
	 * throws.
	 */
	public void replaceRequestFilter(CasbPolicyFilter requestFilter) throws DataAccessException {
		
		deleteRequestFilter();
		if(requestFilter != null) {
			requestFilter.save();
			// The id is read after save and stored in the row, so later getters and the mapping
			// update see the new filter.
			getProfileDataRow().set("REQUEST_FILTER", requestFilter.getFilterId());
		}
		this.setRequestFilter(requestFilter);
		updateProfileToFilterMapping(this);
		DspPolicyProfileManager.updateModificationTime(getProfileId());
	}
	
	public void replaceResponseFilter(CasbPolicyFilter responseFilter) throws DataAccessException {
		
		deleteResponseFilter();
		if(responseFilter != null) {
			responseFilter.save();
			getProfileDataRow().set("RESPONSE_FILTER", responseFilter.getFilterId());
		}
		this.setResponseFilter(responseFilter);
		updateProfileToFilterMapping(this);
		DspPolicyProfileManager.updateModificationTime(getProfileId());
	}
	
	public void replaceIsPredefined(Boolean isPredefined) throws DataAccessException {
		deletePredefinedFilter(isPredefined);
		getProfileDataRow().set("IS_PREDEFINED_FILTER", isPredefined);
		
	}
	
	/**
	 * Unknown names are ignored, and a null name throws NullPointerException because equals is
	 * called on it.
	 */
	public void replaceFilter(String filterName, CasbPolicyFilter filter) throws DataAccessException {
		
		if (filterName.equals("REQUEST_FILTER")) {
			replaceRequestFilter(filter);
		}
		if (filterName.equals("RESPONSE_FILTER")) {
			replaceResponseFilter(filter);
		}
	}
	
	public CasbPolicyFilter getFilter(String filterName) throws DataAccessException {
		
		if (filterName.equals("REQUEST_FILTER")) {
			return getRequestFilter();
		}
		if (filterName.equals("RESPONSE_FILTER")) {
			return getResponseFilter();
		}
		return null;
	}
	
	public Long getFilterId(String filterName) {
		
		if (filterName.equals("REQUEST_FILTER")) {
			return getRequestFilterId();
		}
		if (filterName.equals("RESPONSE_FILTER")) {
			return getResponseFilterId();
		}
		return null;
		
	}
	
	/**
	 * Writes a null id for any side whose filter object resolves to null, and copies
	 * IS_PREDEFINED_FILTER from the in-memory row; calling getRequestFilter and getResponseFilter
	 * here may load filters from the database.
	 */
	public static void updateProfileToFilterMapping(CasbPolicyProfileData profileData) throws DataAccessException{

		Long requestFilterId = profileData.getRequestFilter() == null ? null : profileData.getRequestFilterId();
		Long responseFilterId = profileData.getResponseFilter() == null ? null : profileData.getResponseFilterId();
		Boolean isPredefined = profileData.isPredefinedFilter();

		Criteria profileCrit = new Criteria(Column.getColumn("CasbPolicyProfileToFilterMapping", "PROFILE_ID"),profileData.getProfileId(),QueryConstants.EQUAL);
		HashMap<String,Object> changedMap = new HashMap<>();
		changedMap.put("REQUEST_FILTER", requestFilterId);
		changedMap.put("RESPONSE_FILTER",responseFilterId);
		changedMap.put("IS_PREDEFINED_FILTER",isPredefined);
		CommonDBUtils.updateTableColumns("CasbPolicyProfileToFilterMapping",profileCrit,changedMap);	}
}
