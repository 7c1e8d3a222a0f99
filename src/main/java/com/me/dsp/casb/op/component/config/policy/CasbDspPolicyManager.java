/*
 * Builds the JSON that the policy profile editor shows and saves what it sends back, for two kinds
 * of CASB profile. Predefined profiles keep their enabled DLP rules as one FILTER_JSON array in
 * CpPredefinedFilterConf. Custom profiles keep a request filter and a response filter, each made
 * of directs, plus an action mapping row. getPProfileConfigJsonForUI reads a profile, or returns a
 * blank template for "new". saveProfileConfiguration saves the profile first, then writes the
 * branch that matches isPredefined, then sends notifications. getFileUploadPoliciesList follows
 * enabled policies to their predefined rules and collects the AGENT_KEY of each service they use.
 */
package com.me.dsp.casb.op.component.config.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbClientUtils;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.framework.policy.DspPolicyProfileManager;
import com.manageengine.dsp.framework.policy.DspPolicyUIData;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum;
import com.manageengine.dsp.framework.policy.objects.DspPolicy;
import com.manageengine.dsp.framework.policy.objects.DspPolicyProfile;
import com.manageengine.dsp.framework.policy.objects.DspPolicyProfileGroup;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.me.dsp.casb.op.component.config.policy.constants.BOOLEAN_OPERATORS;
import com.me.dsp.casb.op.component.config.policy.constants.POLICY_ACTION;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectConstants;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectOperators;
import com.me.dsp.casb.op.component.config.policy.enums.CasbPolicyFilterCondition;
import com.me.dsp.casb.op.component.config.policy.enums.CpFilterTypeCategories;
import com.me.dsp.casb.op.component.config.policy.enums.CpPredefinedDLPTypes;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyDirectFilter;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyFilter;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyProfileData;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyProfileImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasbDspPolicyManager {

	private static Logger logger = Logger.getLogger(CasbDspPolicyManager.class.getName());
	/**
	 * NEST_LIMIT and LAYER_LIMIT are the thresholds that isGroupLimit checks.
	 */
	private static final int NEST_LIMIT = 2;
	private static final int LAYER_LIMIT = 3;
	private static final int BASE_LAYER_VALUE = 0;
	/**
	 * Sent to the UI as direct_limit in both the blank config and the loaded config.
	 */
	private static final int DIRECT_LIMIT = 15;

	/**
	 * Builds the default selector values for the predefined rule list. Suite and service start at
	 * "all". Status starts at "enabled" when isEdit is true and at "all" otherwise. Empty
	 * parameter templates for login, mail and message control come from CpPredefinedDLPTypes.
	 * Callers pass a literal, so the Boolean is never null when it is unboxed.
	 */
	private static JSONObject getSelectedPredefinedFilterDD(Boolean isEdit) {
		JSONObject selectedDD = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		selectedDD.put("selectedSuite",CasbClientUtils.getDropdownObj(rb.getString("fap.common.all"),"all"));
		selectedDD.put("selectedService",CasbClientUtils.getDropdownObj(rb.getString("fap.common.all"),"all"));
		selectedDD.put("selectedStatus",isEdit ? CasbClientUtils.getDropdownObj(rb.getString("dsp.common.enable"),"enabled"):CasbClientUtils.getDropdownObj(rb.getString("fap.common.all"),"all"));
		selectedDD.put("selectedLoginControlCondiType",CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.contains"),"contains"));
		selectedDD.put("selectedMailControlFromOrToValue",CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.anyone"),"none"));
		selectedDD.put("selectedMailControlAttachmentValue",CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("cp.op.server.policy.mail_control.attachment.attached"),"is_present"));
		selectedDD.put("selectedMailControlBodyValue",CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.risk_analysis.reports.all_data"),"none"));
		selectedDD.put("defaultLoginControlParam",CpPredefinedDLPTypes.getEmptyLoginControlParamsJsonForUI());
		selectedDD.put("defaultMailControlParam",CpPredefinedDLPTypes.getEmptyMailControlParamsJsonForUI());
		selectedDD.put("defaultMsgControlParam",CpPredefinedDLPTypes.getEmptyMsgControlParamsJsonForUI());
		return selectedDD;
	}
	/**
	 * Uses getDLPRulesList with no profile, so every rule has status false and carries its DLP
	 * type's default params.
	 */
	private static JSONObject getEmptyPredefinedFilterProfileData() {
		JSONObject predefined_profile = getSelectedPredefinedFilterDD(false);
		JSONArray dlpRulesList =  getDLPRulesList(null);
		predefined_profile.put("dlpRulesList",dlpRulesList);
		return predefined_profile;
	}
	
	/**
	 * Template for a profile that is not saved yet. The same empty filter object is stored under
	 * both request_filter and response_filter. The action defaults to the first POLICY_ACTION
	 * constant. The profile type is PREDEFINED_DLP_CONTROL with isPredefined true. A null
	 * profile_group_id gives an empty label/value group; the only caller in this class passes
	 * null.
	 */
	private static JSONObject getEmptyProfileConfigForUI(Long category_id,Long profile_group_id) throws JSONException, DataAccessException {
		JSONObject returnJson = new JSONObject();
		DspPolicyProfile profile = DspPolicyProfile.newProfile(category_id);
		JSONObject profileJson = profile.getAsJson();
		if(profile_group_id!=null) {
			DspPolicyProfileGroup group = DspPolicyProfileGroup.getFromDB(profile_group_id);
			profileJson.put("profile_group",CasbClientUtils.getDropdownObj(group.getProfileGroupDisplayName(), group.getId()));
		}
		else {
			profileJson.put("profile_group",CasbClientUtils.getDropdownObj("",""));
		}
		JSONObject profile_data = new JSONObject();
		JSONObject empty_filter = getEmptyFilterJsonForUI();
		profile_data.put("request_filter", empty_filter);
		profile_data.put("response_filter", empty_filter);
		profileJson.put("profile_data", profile_data);
		returnJson.put("profile_config", profileJson);
		// The default action is whichever constant is declared first, so reordering POLICY_ACTION
		// changes it.
		POLICY_ACTION action = POLICY_ACTION.values()[0];
		JSONObject actionJson    = CasbClientUtils.getDropdownObj(action.getActionName(), action.getActionValue());
		profileJson.put("profile_action", actionJson);
		returnJson.put("dropdownLists", getDropDownForEditProfile(category_id));
		JSONObject predefined_profile = getEmptyPredefinedFilterProfileData();
		returnJson.put("predefined_profile", predefined_profile);
		returnJson.put("isPredefined",true);	
		JSONObject extra_infos=new JSONObject();
		extra_infos.put("isPredefined", CpFilterTypeCategories.PREDEFINED_DLP_CONTROL.getIsPredefined());
		returnJson.put("selectedProfiletype", CasbClientUtils.getDropdownObj(CpFilterTypeCategories.PREDEFINED_DLP_CONTROL.getDisplayText(), CpFilterTypeCategories.PREDEFINED_DLP_CONTROL.value(), extra_infos));
		returnJson.put("direct_limit",DIRECT_LIMIT);	
		return returnJson;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static JSONArray getDLPRulesList(Long profileID) {
		AdapterI18NBase rb = I18NUtils.getInstance();
		JSONArray dlpRulesList = new JSONArray();
		try {
			SelectQuery dlpRulesQuery = new SelectQueryImpl(Table.getTable("CpSuites"));
			Join suitesJoin = new Join("CpSuites","CpServices",new String[]{"SUITE_ID"},new String[]{"SUITE_ID"},Join.LEFT_JOIN);
			Join serviceJoin = new Join("CpServices","CpPredefinedFilterList",new String[]{"SERVICE_ID"},new String[]{"SERVICE_ID"},Join.LEFT_JOIN);
			// Selects every column, so the DataObject holds CpSuites and CpServices rows too; the
			// getRow lookups inside the loop rely on them.
			dlpRulesQuery.addSelectColumn(Column.getColumn(null, "*"));
			dlpRulesQuery.addJoin(suitesJoin);
			dlpRulesQuery.addJoin(serviceJoin);
			SortColumn suiteSort = new SortColumn(Column.getColumn("CpSuites", "PRIORITY"), Boolean.TRUE);
			SortColumn serviceSort = new SortColumn(Column.getColumn("CpServices", "PRIORITY"), Boolean.TRUE);
			dlpRulesQuery.addSortColumn(suiteSort, 0);
			dlpRulesQuery.addSortColumn(serviceSort, 1);
			DataObject ruleDObj = CommonUtil.getPersistenceLite().get(dlpRulesQuery);
			// The whole CpDLPType table is loaded once, so each rule finds its type in memory
			// instead of querying once per rule.
			DataObject dlpDObj = CommonUtil.getPersistence().get("CpDLPType", (Criteria)null);
			Iterator <Row> rulesListRows = ruleDObj.getRows("CpPredefinedFilterList");
			Criteria statusCrit = profileID == null ? null : new Criteria(Column.getColumn("CpPredefinedFilterConf","PROFILE_ID"), profileID, QueryConstants.EQUAL);
			// Only the first conf row for the profile is read. It is absent when the profile id is
			// null or the profile has never saved predefined rules.
			Row filterConfRow = profileID == null ? null : CommonDBUtils.optDataFirstRow("CpPredefinedFilterConf", statusCrit);
			while(rulesListRows.hasNext()) {
				Row ruleRow = rulesListRows.next();
				JSONObject ruleJSON = new JSONObject();
				Long filterID = Long.parseLong(ruleRow.get("FILTER_ID").toString());
				ruleJSON.put("filter_id",filterID);
				ruleJSON.put("ruleDescription",DspPolicyUIData.descriptionShowMoreToolTip(rb.getString(ruleRow.get("DESCRIPTION").toString()),80));
				Long serviceID = Long.parseLong(ruleRow.get("SERVICE_ID").toString());
				Criteria serviceCrit = new Criteria(Column.getColumn("CpServices", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
				Row serviceRow = ruleDObj.getRow("CpServices", serviceCrit);
				ruleJSON.put("serviceDisplayName",serviceRow.get("SERVICE_UI_NAME").toString());
				ruleJSON.put("service", serviceRow.get("SERVICE_NAME").toString());
				// uiData carries the service's icon class as the label and its gradient class as
				// the value.
				ruleJSON.put("uiData", CasbClientUtils.getDropdownObj(serviceRow.get("ICON_CLASS").toString(),serviceRow.get("GRADIENT_CLASS").toString()));
				Long dlpTypeID = Long.parseLong(ruleRow.get("DLP_TYPE_ID").toString());
				Criteria dlpTypeCrit = new Criteria(Column.getColumn("CpDLPType", "DLP_TYPE_ID"), dlpTypeID, QueryConstants.EQUAL);
				Row dlpTypeRow = dlpDObj.getRow("CpDLPType", dlpTypeCrit);
				ruleJSON.put("ruleName",rb.getString(dlpTypeRow.get("DLP_TYPE_UI").toString()));
				String dlpType = dlpTypeRow.get("DLP_TYPE").toString();
				ruleJSON.put("dlpType",dlpType);
				// getPProfileConfigJsonForUI later reads this category to choose the profile type
				// it shows.
				ruleJSON.put("dlpTypeCategory",dlpTypeRow.getInt("DLP_TYPE_CATEGORY"));
				Long suiteID = Long.parseLong(serviceRow.get("SUITE_ID").toString());
				Criteria suiteCrit = new Criteria(Column.getColumn("CpSuites", "SUITE_ID"), suiteID, QueryConstants.EQUAL);
				Row suiteRow = ruleDObj.getRow("CpSuites", suiteCrit);
				ruleJSON.put("suite",suiteRow.get("SUITE_NAME").toString());
				if(profileID != null && filterConfRow != null) {
					JSONArray filterJSONArr = new JSONArray(filterConfRow.get("FILTER_JSON").toString());
					// Every rule starts disabled with its type's default params, and a matching
					// FILTER_JSON entry overwrites both. Example: FILTER_JSON
					// [{"FILTER_ID":7,"PARAMS":[…]}] turns rule 7 on with those PARAMS, while rule
					// 8 stays false with defaults.
					ruleJSON.put("status",false);
					JSONObject params = CpPredefinedDLPTypes.getByValue(dlpType).getParamsForDlpType();
					ruleJSON.put("params",params == null ? null : new JSONArray().put(params));
					for(int i=0;i<filterJSONArr.length();i++) {
						JSONObject filterJSON = filterJSONArr.getJSONObject(i);
						Object mappedFilterIDObj = filterJSON.get("FILTER_ID");
						Long mappedFilterID = null;
						// A string filter id is a UVH reference and is resolved to its numeric value
						if(mappedFilterIDObj instanceof String) {
							mappedFilterID = CasbQueryUtil.getUVHValues("CpPredefinedFilterList", mappedFilterIDObj.toString());
						}
						else {
							mappedFilterID = Long.parseLong(mappedFilterIDObj.toString());
						}
						// Long.equals compares values. The loop does not break, so if the same id
						// appears twice, the later entry's PARAMS win.
						if(filterID.equals(mappedFilterID)) {
							ruleJSON.put("status",true);
							ruleJSON.put("params",filterJSON.optJSONArray("PARAMS"));
						}
					}
				}
				else {
					// Used when no profile id was given or the profile has no conf row: every rule
					// is disabled and keeps its default params.
					ruleJSON.put("status",false);
					JSONObject params = CpPredefinedDLPTypes.getByValue(dlpType).getParamsForDlpType();
					ruleJSON.put("params",params == null ? null : new JSONArray().put(params));
				}
				dlpRulesList.put(ruleJSON);
			}
		}catch(Exception e) {
			logger.log(Level.INFO,e.getMessage());
		}
		return dlpRulesList;
	}
	
	/**
	 * Starts from the direct's own JSON and replaces direct_param_name and direct_operation with
	 * label/value objects. These are the keys and shapes that parseDirectJson reads back when the
	 * profile is saved.
	 */
	public static JSONObject getDirectFilterForUI(CasbPolicyDirectFilter directFilter) throws DataAccessException {
		JSONObject directJson = directFilter.getAsJson();
		JSONObject directParamNameJson =PolicyDirectConstants.getDDfromValue(directFilter.getDirectParamName());
		JSONObject directOperationJson =PolicyDirectOperators.getByOperatorId(directFilter.getDirectOperation()).getAsDropDown();
		directJson.put("DIRECT_PARAM_NAME".toLowerCase(),directParamNameJson);
		directJson.put("DIRECT_OPERATION".toLowerCase(),directOperationJson);
		return directJson;
	}
	
	/**
	 * True once nest_count reaches 2 or layer reaches 3. For example, layer 3 with nest 0 gives
	 * true, and layer 2 with nest 1 gives false.
	 */
	private static boolean isGroupLimit(int layer,int nest_count) {
		return (nest_count >= NEST_LIMIT || layer>=LAYER_LIMIT);
	}
	
	
	/**
	 * Resolves the action in two lookups. The mapping row gives ACTION_ID, and the
	 * CasbPolicyAction row with that id gives the ACTION integer that fromActionValue converts. It
	 * is called only for custom profiles, because a predefined save removes the mapping row.
	 */
	private static POLICY_ACTION getActionFromDB(Long profile_id) throws DataAccessException {
		Criteria profileCriteria = new Criteria(Column.getColumn("CasbDspProfileToActionMapping", "PROFILE_ID"),profile_id,QueryConstants.EQUAL);
		Row mappingRow = CommonDBUtils.optDataFirstRow("CasbDspProfileToActionMapping", profileCriteria);
		Criteria actionCriteria = new Criteria(Column.getColumn("CasbPolicyAction", "ACTION_ID"),mappingRow.get("ACTION_ID"),QueryConstants.EQUAL);
		Row actionRow = CommonDBUtils.optDataFirstRow("CasbPolicyAction", actionCriteria);
		return POLICY_ACTION.fromActionValue((Integer)actionRow.get("ACTION"));
	}

	/**
	 * Updates the mapping row if one exists for the profile and inserts one otherwise. In both
	 * cases it then updates the profile's modification time.
	 */
	private static void saveProfileAction(Long profile_id,POLICY_ACTION profileAction) throws DataAccessException {
		if(CommonDBUtils.isValueinTable("CasbDspProfileToActionMapping", "PROFILE_ID", profile_id)) {
			updateProfileToActionMap(profile_id, profileAction);
		}
		else {
			createNewProfileToActionMap(profile_id, profileAction);
		}
		DspPolicyProfileManager.updateModificationTime(profile_id);
	}
	private static void createNewProfileToActionMap(Long profile_id, POLICY_ACTION profileAction) throws DataAccessException {
		Row row = new Row("CasbDspProfileToActionMapping");
		row.set("PROFILE_ID", profile_id);
		// The stored ACTION_ID is the table id looked up from the action value, not the value
		// itself; getActionFromDB reverses this through CasbPolicyAction.ACTION.
		row.set("ACTION_ID",POLICY_ACTION.getUniqueIdFromDB(profileAction.getActionValue()));
		CommonDBUtils.addNewRow(row);
	}
	private static void updateProfileToActionMap(Long profile_id, POLICY_ACTION profileAction) throws DataAccessException {
		Criteria profileCrit = new Criteria(Column.getColumn("CasbDspProfileToActionMapping", "PROFILE_ID"),profile_id,QueryConstants.EQUAL);
		CommonDBUtils.updateTableColumn("CasbDspProfileToActionMapping", profileCrit, "ACTION_ID", POLICY_ACTION.getUniqueIdFromDB(profileAction.getActionValue()));
	}
	/**
	 * Deletes every CasbDspProfileToActionMapping row for the profile; it does nothing when none
	 * exist.
	 */
	private static void removeProfileToActionMap(Long profile_id) throws DataAccessException {
		Criteria profileCrit = new Criteria(Column.getColumn("CasbDspProfileToActionMapping", "PROFILE_ID"),profile_id,QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(profileCrit);
	}
	/**
	 * A profile_id of "new" returns the blank template for the category named in the request.
	 * Otherwise the profile and its filter data are loaded. A predefined profile gets empty
	 * filters, the default action and its rule list with statuses. A custom profile gets its
	 * stored filters and action, plus a blank predefined section. Both kinds get the dropdown
	 * lists and direct_limit.
	 */
	public static JSONObject getPProfileConfigJsonForUI(JSONObject requestJSON) throws JSONException, DataAccessException {
		if(requestJSON.get("PROFILE_ID".toLowerCase()).toString().equals("new")) {
			Long category_id = DspPolicyProfileManager.getCategoryIdFromName(requestJSON);
			return getEmptyProfileConfigForUI(category_id,null);
		}
		// The id is parsed from its string form, so both a numeric id and a string id are
		// accepted.
		DspPolicyProfile profile = DspPolicyProfile.getFromDB(Long.parseLong(requestJSON.get("PROFILE_ID".toLowerCase()).toString()));
		CasbPolicyProfileData profileData = CasbPolicyProfileData.getInstance(profile.getId());
		Boolean isPredefined = profileData.isPredefinedFilter();
		JSONObject returnJson = new JSONObject();
		JSONObject profileJson = new JSONObject();
		JSONObject predefined_profile = new JSONObject();
		profileJson = profile.getAsJson();
		DspPolicyProfileGroup profileGroup = DspPolicyProfileGroup.getFromDB(profile.getProfileGroupId());
		
		CasbClientUtils.getDropdownObj(profileGroup.getProfileGroupDisplayName(), profileGroup.getId());
		profileJson.put("profile_group",CasbClientUtils.getDropdownObj(profileGroup.getProfileGroupDisplayName(), profileGroup.getId()));
		profileJson.put("CONFIGURED_POLICIES_COUNT".toLowerCase(), profile.getAppliedPolicyCount());
		if(isPredefined) {
			JSONObject profile_data = new JSONObject();
			profile_data.put("request_filter", getEmptyFilterJsonForUI());
			profile_data.put("response_filter", getEmptyFilterJsonForUI());
			profileJson.put("profile_data", profile_data);
			POLICY_ACTION action = POLICY_ACTION.values()[0];
			JSONObject actionJson    = CasbClientUtils.getDropdownObj(action.getActionName(), action.getActionValue());
			profileJson.put("profile_action", actionJson);
			predefined_profile = getSelectedPredefinedFilterDD(true);
			JSONArray dlpRulesList = getDLPRulesList(profile.getId());
			predefined_profile.put("dlpRulesList", dlpRulesList);
			// Category 1 is used when no rule is enabled. Otherwise the first enabled rule's
			// category is used: for statuses [false cat 2, true cat 3, true cat 2] it picks 3.
			int selectedDLPTypeCategory=1;
			for(int i=0;i<dlpRulesList.length();i++) {
				JSONObject dlpRuleObj = dlpRulesList.getJSONObject(i); 
				if(dlpRuleObj.getBoolean("status")) {
					selectedDLPTypeCategory=dlpRuleObj.getInt("dlpTypeCategory");
					break;
				}
			}
			CpFilterTypeCategories type=CpFilterTypeCategories.getByValue(selectedDLPTypeCategory);
			JSONObject extra_infos=new JSONObject();
			extra_infos.put("isPredefined", type.getIsPredefined());
			returnJson.put("selectedProfiletype", CasbClientUtils.getDropdownObj(type.getDisplayText(), type.value(), extra_infos));
		}else{
			// Only custom profiles read the action from the mapping table, because predefined
			// saves delete that row.
			profileJson.put("profile_data", getProfileData(profileData));
			POLICY_ACTION action = getActionFromDB(profile.getId());
			JSONObject actionJson    = CasbClientUtils.getDropdownObj(action.getActionName(), action.getActionValue());
			profileJson.put("profile_action", actionJson);
			predefined_profile =getEmptyPredefinedFilterProfileData();
			JSONObject extra_infos=new JSONObject();
			extra_infos.put("isPredefined", CpFilterTypeCategories.CUSTOM_FILTER.getIsPredefined());
			returnJson.put("selectedProfiletype", CasbClientUtils.getDropdownObj(CpFilterTypeCategories.CUSTOM_FILTER.getDisplayText(), CpFilterTypeCategories.CUSTOM_FILTER.value(), extra_infos));
		}
		returnJson.put("dropdownLists", getDropDownForEditProfile(profile.getCategoryId()));
		returnJson.put("profile_config", profileJson); 
		returnJson.put("predefined_profile", predefined_profile);
		returnJson.put("isPredefined",isPredefined);
		returnJson.put("direct_limit",DIRECT_LIMIT);
		return returnJson;
	}
	/**
	 * The keys lowercase to request_filter and response_filter, which are the keys
	 * saveProfileConfiguration reads.
	 */
	public static  JSONObject getProfileData(CasbPolicyProfileData profileData) throws DataAccessException {
		JSONObject profileDataJson = new JSONObject();
		profileDataJson.put("REQUEST_FILTER".toLowerCase(),getFilterForUI(profileData, "REQUEST_FILTER"));
		profileDataJson.put("RESPONSE_FILTER".toLowerCase(),getFilterForUI(profileData, "RESPONSE_FILTER"));
		return profileDataJson;
	}
	/**
	 * With no filter id stored under filter_name, it returns the same blank filter used for new
	 * profiles. Otherwise it reports the condition, the criteria pattern and the directs.
	 * isEnabled is true only when at least one direct exists, so a saved filter with no directs
	 * comes back disabled.
	 */
	public static  JSONObject getFilterForUI(CasbPolicyProfileData profileData,String filter_name) throws DataAccessException {
		if(profileData.getFilterId(filter_name) == null) {
			return getEmptyFilterJsonForUI();
		}
		JSONObject profileFilterDataJson = new JSONObject();
		Boolean isAdvanced = (profileData.getFilter(filter_name).getFilterCondition() == CasbPolicyFilterCondition.ADVANCED);
		String criteria_pattern = profileData.getFilter(filter_name).getFilterCriteria();
		JSONArray directsListForUI = getDirectsListForUI(profileData.getFilter(filter_name));
		profileFilterDataJson.put("is_advanced_condition", isAdvanced);
		profileFilterDataJson.put("directsList", directsListForUI);
		profileFilterDataJson.put("filter_id", profileData.getFilter(filter_name).getFilterId());
		profileFilterDataJson.put("criteria_pattern", criteria_pattern);
		profileFilterDataJson.put("condition_type", profileData.getFilter(filter_name).getFilterCondition().getAsDropDown());
		profileFilterDataJson.put("isEnabled",directsListForUI.length() != 0);
		return profileFilterDataJson;
	}
	/**
	 * Holds one default direct under an AND condition with isEnabled false. Saving this filter
	 * unchanged builds no filter, because saveProfileConfiguration checks isEnabled first.
	 */
	public static JSONObject getEmptyFilterJsonForUI() throws JSONException, DataAccessException {
		JSONObject empty_filter = new JSONObject();
		empty_filter.put("condition_type", CasbPolicyFilterCondition.AND.getAsDropDown());
		empty_filter.put("is_advanced_condition", false);
		empty_filter.put("directsList", new JSONArray().put(CasbPolicyDirectFilter.getDefaultEmptyDirectForUI()));
		empty_filter.put("criteria_pattern", "( 1 )");
		empty_filter.put("isEnabled",false);
		return empty_filter;
	}
	/**
	 * Produces one UI object per direct, in the order getOriginalDirectConfList returns them.
	 */
	public static JSONArray getDirectsListForUI(CasbPolicyFilter filter) throws DataAccessException {
		ArrayList <CasbPolicyDirectFilter> directList = filter.getOriginalDirectConfList();
		JSONArray directListJson = new JSONArray(); 
		for(CasbPolicyDirectFilter directFilter : directList) {
				directListJson.put(getDirectFilterForUI(directFilter));
		}
		return directListJson;
	}
	
	/**
	 * Keeps only rules whose status is true. It stores FILTER_ID as a long and PARAMS as the
	 * array, or "" when params is missing or is not an array. Example:
	 * [{filter_id:4,status:true},{filter_id:5,status:false}] gives [{"FILTER_ID":4,"PARAMS":""}].
	 * getDLPRulesList reads "" back as null through optJSONArray.
	 */
	private static JSONArray getFilterJSONArr(JSONArray dlpRulesList) throws Exception {
		JSONArray filterJSONArr = new JSONArray();
		for(Object dlpRuleObj:dlpRulesList) {
			JSONObject dlpRule = (JSONObject) dlpRuleObj;
			if(dlpRule.getBoolean("status")) {
				JSONObject filter = new JSONObject();
				filter.put("FILTER_ID", dlpRule.getLong("filter_id"));
				JSONArray param = dlpRule.optJSONArray("params");
				filter.put("PARAMS", param == null ? "" : param);
				filterJSONArr.put(filter);
			} 
		}
		return filterJSONArr;
	}
	/**
	 * Inserts a CpPredefinedFilterConf row when the profile has none. Otherwise it overwrites
	 * FILTER_JSON on the first existing row, so each save replaces the whole rule selection.
	 */
	private static void saveORUpdateProfileToPreDefinedFilter(Long profileID,JSONArray dlpRulesList) throws Exception {
		JSONArray filterJSONArr = getFilterJSONArr(dlpRulesList);
		Criteria crit = new Criteria(Column.getColumn("CpPredefinedFilterConf", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("CpPredefinedFilterConf", crit);
		Row row = null;
		if(dObj.isEmpty()) {
			row = new Row("CpPredefinedFilterConf");
			row.set("PROFILE_ID", profileID);
			row.set("FILTER_JSON", filterJSONArr);
			CommonDBUtils.addNewRow(row);
		}
		else {
			row = CommonDBUtils.optDataFirstRow(dObj, "CpPredefinedFilterConf");
			row.set("FILTER_JSON", filterJSONArr);
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
		}
	}
	/**
	 * The profile is saved first because every later step needs its id. A new profile also gets a
	 * filter mapping row before its CasbPolicyProfileData is loaded. The predefined branch clears
	 * both filters, stores the enabled rules and deletes the action mapping. The custom branch
	 * rebuilds the filters and directs and upserts the action. After either branch, notifications
	 * are sent and the reloaded profile is returned in UI form.
	 */
	public static JSONObject saveProfileConfiguration(JSONObject requestJson) throws Exception {
		JSONObject profileConfig = requestJson.getJSONObject("profile_config");
		// equals on the raw value means only the string "new" marks a new profile; a numeric id
		// never does.
		boolean isNewProfile = profileConfig.get("PROFILE_ID".toLowerCase()).equals("new");
		DspPolicyProfile profile = DspPolicyProfileManager.saveProfile(profileConfig);
		Long profileID = profile.getId();
		if(isNewProfile) {
			createFilterTableMapping(profileID);
		}
		if(requestJson.getBoolean("isPredefined")) {
			JSONArray dlpRulesList = requestJson.getJSONObject("predefined_profile").getJSONArray("dlpRulesList");
			CasbPolicyProfileData profileData = CasbPolicyProfileData.getInstance(profileID);
			// Clearing both filters here leaves a predefined profile with no request or response
			// filter.
			profileData.replaceFilters(null, null, true);
			saveORUpdateProfileToPreDefinedFilter(profileID, dlpRulesList);
			removeProfileToActionMap(profileID);
		}
		else {
			JSONObject profileDataJson = profileConfig.getJSONObject("profile_data");
			JSONObject requestFilterJson = profileDataJson.getJSONObject("request_filter");
			JSONArray requestDirectsList = requestFilterJson.getJSONArray("directsList");
			JSONObject responseFilterJson = profileDataJson.getJSONObject("response_filter");
			JSONArray responseDirectsList = responseFilterJson.getJSONArray("directsList");
			// A filter is built only when the UI marks it enabled. parseFilter also needs a
			// non-empty directs list, so either check failing leaves the filter null.
			CasbPolicyFilter requestFilter = requestFilterJson.getBoolean("isEnabled")? parseFilter(requestFilterJson) : null;
			CasbPolicyFilter responseFilter = responseFilterJson.getBoolean("isEnabled")? parseFilter(responseFilterJson) : null;
			CasbPolicyProfileData profileData = CasbPolicyProfileData.getInstance(profileID);
			// Filters are replaced before directs are saved, so each direct is built with the
			// filter id this step sets. A filter left unbuilt keeps none of its directs.
			profileData.replaceFilters(requestFilter, responseFilter, false);
			// A null filter iterates an empty array, so its directs are skipped and getFilterId is
			// never called on null.
			for(Object directJson : requestFilter == null ? new JSONArray() : requestDirectsList) {
				CasbPolicyDirectFilter direct = parseDirectJson((JSONObject)directJson,requestFilter.getFilterId());
				direct.save();
			}
			for(Object directJson : responseFilter == null ? new JSONArray() : responseDirectsList) {
				CasbPolicyDirectFilter direct = parseDirectJson((JSONObject)directJson,responseFilter.getFilterId());
				direct.save();
			}
			// The action value is cast to Integer; a value of any other type, such as a string,
			// throws ClassCastException.
			POLICY_ACTION profileAction =   POLICY_ACTION.fromActionValue((Integer)profileConfig.getJSONObject("profile_action").get("value"));
			saveProfileAction(profile.getId(),profileAction);
		}
		DspPolicyNotificationEnum.PolicyNotificationEnums notification = null;
		if(isNewProfile) {
			notification = DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_PROFILE_CREATED;
			// Only new profiles are added to the default policy; edits just send the modified
			// notification.
			DspPolicy.addProfileToDefaultPolicy(profile.getId());		
		}
		else {
			notification = DspPolicyNotificationEnum.PolicyNotificationEnums.POLICY_PROFILE_MODIFIED;		
		}
		DspPolicyNotification.getInstance().notifyModules(notification, new ArrayList<>(Arrays.asList(profile.getId())));
		// Reloaded after all the writes above, before its JSON is built for the response.
		profile.reload();
		return DspPolicyUIData.setProfileForUI(profile.getAsJson());
	}

	/**
	 * Returns null unless isEnabled is true and directsList is non-empty. The filter gets its
	 * condition from condition_type.value and the criteria pattern and criteriaJSON strings;
	 * optString gives "" when either is missing. Directs are not attached here; the caller saves
	 * them separately under the filter id.
	 */
	private static CasbPolicyFilter parseFilter(JSONObject filterJson) {
		JSONObject condition_type = filterJson.getJSONObject("condition_type");
		String criteria_pattern = filterJson.optString("criteria_pattern");
		String criteria_pattern_json = filterJson.optString("criteriaJSON");
		Boolean enabledStatus = filterJson.optBoolean("isEnabled");
		JSONArray directsList = filterJson.optJSONArray("directsList");
		if(enabledStatus && directsList.length() != 0) { 
			CasbPolicyFilter filter = CasbPolicyFilter.getInstance();
			filter.setFilterCondition(CasbPolicyFilterCondition.getByValue(condition_type.getInt("value")));
			filter.setFilterCriteria(criteria_pattern);
			filter.setFilterCriteriaJSON(criteria_pattern_json);
			return filter;
		}
		return null;
	}
	/**
	 * Returns the AND/OR operators in the order they appear, with the case they are written in.
	 * For "( 1 AND 2 ) or 3" it returns ["AND","or"]. Words such as "ORDER" do not match because
	 * of the word boundaries.
	 */
	public static ArrayList<String> getOperatorListFromCriteriaPattern(String criteriaPattern) {
		ArrayList<String> criteriaList = new ArrayList<String>();
		String[] operators = {BOOLEAN_OPERATORS.AND.name(),BOOLEAN_OPERATORS.OR.name()};
		// Matches the boolean operators as whole words, ignoring case
		StringJoiner joiner = new StringJoiner("|", "\\b(?:", ")\\b");
		// Pattern.quote escapes each operator, giving \b(?:\QAND\E|\QOR\E)\b.
		for (String word : operators) {joiner.add(Pattern.quote(word));}
		String regex = joiner.toString();
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(criteriaPattern);
	    while (m.find()) {criteriaList.add(m.group());}
		return criteriaList;
	}
	
	@SuppressWarnings("unchecked")
	private static HashSet<String> getPolicyListFromDObj(DataObject dObj) throws Exception {
		HashSet<String> policyList = new HashSet<>();
		Iterator<Row> filterConfRows = dObj.getRows("CpPredefinedFilterConf");
		while(filterConfRows.hasNext()) {
			Row filterConfRow = filterConfRows.next();
			JSONArray filterJSONArr = new JSONArray(filterConfRow.get("FILTER_JSON").toString());
			for(int i=0;i<filterJSONArr.length();i++) {
				Object filterIDObj = filterJSONArr.getJSONObject(i).get("FILTER_ID");
				Long filter_id = null;
				if(filterIDObj instanceof String) {
					filter_id = CasbQueryUtil.getUVHValues("CpPredefinedFilterList", filterIDObj.toString());
				}
				else {
					filter_id = Long.parseLong(filterIDObj.toString());
				}
				Criteria filterCrit = new Criteria(Column.getColumn("CpPredefinedFilterList", "FILTER_ID"), filter_id, QueryConstants.EQUAL);
				Row filter = CommonDBUtils.optDataFirstRow("CpPredefinedFilterList", filterCrit);
				Long service_id = Long.parseLong(filter.get("SERVICE_ID").toString());
				Criteria serviceCrit = new Criteria(Column.getColumn("CpServices", "SERVICE_ID"), service_id, QueryConstants.EQUAL);
				Row serviceRow = CommonDBUtils.optDataFirstRow("CpServices", serviceCrit);
				String serviceStr = serviceRow.get("AGENT_KEY").toString();
				
				policyList.add(serviceStr);
			}
		}
		return policyList;
	}
	/**
	 * Follows enabled policies through their profile mappings to enabled profiles whose IS_OLD is
	 * false, and then to their predefined conf rows. Only CpPredefinedFilterConf rows are read
	 * afterwards, so profiles without one add nothing.
	 */
	public static HashSet<String> getFileUploadPoliciesList() throws Exception {
		SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspPolicy"));
		Criteria crit = new Criteria(Column.getColumn("DspPolicy", "IS_ENABLED"),true,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("DspPolicyProfile", "IS_ENABLED"),true,QueryConstants.EQUAL)); 
		crit = crit.and(new Criteria(Column.getColumn("DspPolicyProfile", "IS_OLD"),Boolean.FALSE,QueryConstants.EQUAL));
		Join policyJoin = new Join("DspPolicy","DspPolicyToProfileMapping",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.LEFT_JOIN);
		Join policyMappingJoin = new Join("DspPolicyToProfileMapping","DspPolicyProfile",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN);
		Join profileJoin = new Join("DspPolicyProfile","CpPredefinedFilterConf",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN);
		policyQuery.setCriteria(crit);
		policyQuery.addSelectColumn(Column.getColumn(null, "*"));
		policyQuery.addJoin(policyJoin);
		policyQuery.addJoin(policyMappingJoin);
		policyQuery.addJoin(profileJoin);
		DataObject dObj = CommonUtil.getPersistenceLite().get(policyQuery);
		return getPolicyListFromDObj(dObj);
	}
	
	/**
	 * Starts from a new profile in the given category or from the stored profile. It then applies
	 * the group from profile_group.value and the name and description from their lowercased keys.
	 */
	public static CasbPolicyProfileImpl getProfileObjectFromJson(JSONObject profileJson) throws DataAccessException {
		final CasbPolicyProfileImpl profile;
		if(profileJson.get("PROFILE_ID".toLowerCase()).equals("new")) {
			Long categoryId  = Long.parseLong(profileJson.get("POLICY_CATEGORY_ID".toLowerCase()).toString());
			profile = CasbPolicyProfileImpl.newProfile(categoryId);
		}
		else {
			profile = CasbPolicyProfileImpl.getFromDB(Long.parseLong(profileJson.get("PROFILE_ID".toLowerCase()).toString()));
		}
		// profile_group has the label/value shape that getPProfileConfigJsonForUI sends, so its
		// value is the group id.
		Long profileGroupId = Long.parseLong(profileJson.getJSONObject("profile_group").get("value").toString());
		profile.mapWithProfileGroup(profileGroupId);
		profile.changeProfileName(profileJson.getString("PROFILE_NAME".toLowerCase()));
		profile.changeProfileDescription(profileJson.getString("PROFILE_DESCRIPTION".toLowerCase()));
		return profile;
	}
	
	/**
	 * When has_additional_data is true, the param name is value + "_" + additional_data; for
	 * example "header" with "x-user" gives "header_x-user". direct_ui_id must be an Integer. The
	 * param value is stringified, so 42 is stored as "42". A missing name or description becomes
	 * "".
	 */
	public static CasbPolicyDirectFilter parseDirectJson(JSONObject directJson,Long filter_id) throws JSONException, DataAccessException {
		JSONObject directOperationJson = directJson.getJSONObject("DIRECT_OPERATION".toLowerCase());
		JSONObject directParamNameJson = directJson.getJSONObject("DIRECT_PARAM_NAME".toLowerCase());
		String directParamName =directParamNameJson.getString("value");
		if(directParamNameJson.getBoolean("has_additional_data")) {directParamName = directParamName+"_"+directParamNameJson.getString("additional_data");}
		return CasbPolicyDirectFilter.getDirectBuilder(filter_id).uIId((Integer)directJson.get("DIRECT_UI_ID".toLowerCase())).name(directJson.optString("DIRECT_NAME".toLowerCase())).description(directJson.optString("DIRECT_DESCRIPTION".toLowerCase())).paramName(directParamName).operation(directOperationJson.getInt("value")).paramValue((directJson.get("DIRECT_PARAM_VALUE".toLowerCase()).toString())).build();
	}

	/**
	 * Requests every list the editor uses in one call. Only PROFILE_GROUP_LIST takes parameters,
	 * with the category id in the middle position. The boolean flag is true only for
	 * PREDEFINED_SERVICE_LIST.
	 */
	private static JSONObject getDropDownForEditProfile(Long category_id) throws DataAccessException {
		ArrayList<CasbPolicyDropDown.DDRequest> ddRequestList = new ArrayList<>();
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.ACTIONS,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.CONDITION_TYPES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.REQEUST_FIELDNAMES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.RESPONSE_FIELDNAMES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.DIRECT_ALL_OPERATIONS,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.DIRECT_LONG_OPERATIONS,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.DIRECT_STRING_OPERATIONS,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.POLICY_FILTERS,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PROFILE_GROUP_LIST,false).addParamsInOrder(null, category_id, null));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PROFILE_TYPE_LIST,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PREDEFINED_SUITE_LIST,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PREDEFINED_SERVICE_LIST,true));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PREDEFINED_DLPTYPE_LIST,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.PREDEFINED_STATUS_LIST,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.LOGIN_CONTROL_CONDITION_TYPES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.MAIL_CONTROL_FROM_VALUES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.MAIL_CONTROL_TO_VALUES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.MAIL_CONTROL_ATTACHMENT_VALUES,false));
		ddRequestList.add(CasbPolicyDropDown.getDDRequest(CasbPolicyDropDown.DDNames.MAIL_CONTROL_BODY_VALUES,false));
		return CasbPolicyDropDown.getDropDownData(ddRequestList);
	}

	/**
	 * Inserts a mapping row with only PROFILE_ID set. saveProfileConfiguration calls this just for
	 * new profiles, before it loads their CasbPolicyProfileData.
	 */
	private static void createFilterTableMapping(Long profileId) throws DataAccessException {
		Row row = new Row("CasbPolicyProfileToFilterMapping");
		row.set("PROFILE_ID", profileId);
		CommonDBUtils.addNewRow(row);
	}
}
