/*
 * Builds the JSON dropdown lists a policy configuration screen needs, each an array of objects
 * made by CasbClientUtils.getDropdownObj from a label, a value and sometimes extra fields. Each
 * DDNames constant pairs a response key with a function that produces its list. Some lists are
 * fixed, some are read from enum constants, and some are loaded from the CpSuites, CpServices or
 * CpDLPType tables. A caller gets DDRequest objects from getDDRequest, can attach parameters with
 * addParamsInOrder, and passes the list to getDropDownData. That method runs each constant's
 * function and gathers the arrays into one JSON object, keyed by name.
 */
package com.me.dsp.casb.op.component.config.policy;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbClientUtils;
import com.manageengine.dsp.framework.policy.DspPolicyGroupManager;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.me.dsp.casb.op.component.config.policy.constants.BOOLEAN_OPERATORS;
import com.me.dsp.casb.op.component.config.policy.constants.POLICY_ACTION;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectConstants;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectOperators;
import com.me.dsp.casb.op.component.config.policy.enums.CasbPolicyFilterCondition;
import com.me.dsp.casb.op.component.config.policy.enums.CpFilterTypeCategories;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbPolicyDropDown {

	/**
	 * Used only by the table-reading builders, which log any exception they catch at INFO level
	 * and still return a list.
	 */
	private static final Logger LOGGER = Logger.getLogger(CasbPolicyDropDown.class.getSimpleName());

	/**
	 * Outside code cannot create instances, but getDDRequest still creates throwaway instances
	 * here because DDRequest needs an enclosing object.
	 */
	private CasbPolicyDropDown() {

	}

	// new dropdowns are added by adding an entry to DDNames alone; the json key
	// is the key under which the dropdown is put in the json response
	public enum DDNames {

		/**
		 * Of all these lambdas, only PROFILE_GROUP_LIST reads its params array; every other one
		 * ignores it, so a null array is fine for them.
		 */
		REQEUST_FIELDNAMES("requestDD", (Object[] params) -> PolicyDirectConstants.getDropDownForRequest()),
		RESPONSE_FIELDNAMES("responseDD", (Object[] params) -> PolicyDirectConstants.getDropDownForResponse()),
		DIRECT_ALL_OPERATIONS("directAllOperations", (Object[] params) -> PolicyDirectOperators.getAllOperatorsAsDropDown()),
		DIRECT_STRING_OPERATIONS("directStringOperations", (Object[] params) -> PolicyDirectOperators.getStringOperatorsAsDropDown()),
		DIRECT_LONG_OPERATIONS("directLongOperations", (Object[] params) -> PolicyDirectOperators.getLongOperatorsAsDropDown()),
		GROUP_CONDITIONS("groupConditions", (Object[] params) -> getGroupConditionDDList()),
		ACTIONS("actionList", (Object[] params) -> getActionDDList()),
		ENABLE_DISABLE("status_list", (Object[] params) -> getEnableDisableDDList()),
		CONDITION_TYPES("condition_types", (Object[] params) -> CasbPolicyFilterCondition.getListForUI()),
		POLICY_FILTERS("filterSelection", (Object[] params) -> getFiltersDDList()),
		/**
		 * The request must carry at least three Long params, in the order module id, category id,
		 * selected profile group. A null array or fewer values fails with an exception before any
		 * data is read, and a non-Long value throws ClassCastException.
		 */
		PROFILE_GROUP_LIST("profile_group_list", (Object[] params) -> getProfileGroupList((Long)params[0], (Long)params[1], (Long)params[2])),
		PROFILE_TYPE_LIST("profile_type_list", (Object[] params) -> getProfileType()),
		PREDEFINED_SUITE_LIST("predefined_suite_list", (Object[] params) -> getSuiteList()),
		PREDEFINED_SERVICE_LIST("predefined_service_list", (Object[] params) -> getServiceList()),
		PREDEFINED_DLPTYPE_LIST("predefined_dlpType_list", (Object[] params) -> getDLPTypeList()),
		PREDEFINED_STATUS_LIST("predefined_status_list", (Object[] params) -> getPredefinedListStatus()),
		LOGIN_CONTROL_CONDITION_TYPES("login_control_condition_types", (Object[] params) -> getLoginControlConditionTypes()),
		/**
		 * FROM and TO share one builder, so the two keys get equal lists, each built separately on
		 * every call.
		 */
		MAIL_CONTROL_FROM_VALUES("mail_control_from_values", (Object[] params) -> getMailControlFromOrToValues()),
		MAIL_CONTROL_TO_VALUES("mail_control_to_values", (Object[] params) -> getMailControlFromOrToValues()),
		MAIL_CONTROL_ATTACHMENT_VALUES("mail_control_attachment_values", (Object[] params) -> getMailControlAttachmentValues()),
		MAIL_CONTROL_BODY_VALUES("mail_control_body_values", (Object[] params) -> getMailControlBodyValues());

		/**
		 * Default key in the response, used unless the DDRequest supplies an alternate key.
		 */
		private final String jsonKey;
		private final GetDropDown ddFunction;

		private DDNames(String jsonKey, GetDropDown ddFunction) {
			this.jsonKey = jsonKey;
			this.ddFunction = ddFunction;
		}

		/**
		 * Hands the varargs straight to the function. A DDRequest with no params passes a null
		 * array, not an empty one.
		 */
		public JSONArray getDropDownData (Object ... params) throws DataAccessException {
			return this.ddFunction.getDD(params);
		}
	}

	/**
	 * Holds the settings for one requested dropdown; getDropDownData reads its fields directly. It
	 * is a non-static inner class, so it can only be created with an enclosing CasbPolicyDropDown
	 * instance.
	 */
	public class DDRequest {
		private DDNames ddname;
		/**
		 * When true, getDropDownData puts an "all" entry ahead of the list's own entries.
		 */
		private boolean allOption;
		/**
		 * Null means the DDNames jsonKey is used. A non-null value replaces it, which lets the
		 * same DDNames appear twice under different keys in one response.
		 */
		private String alternateJsonKey;
		private Object[] params;

		DDRequest (DDNames ddname, boolean allOption) {
			this.ddname = ddname;
			this.allOption = allOption;
			this.alternateJsonKey = null;
			this.params = null;
		}

		DDRequest (DDNames ddname, boolean allOption, String jsonKey) {
			this.ddname = ddname;
			this.allOption = allOption;
			this.alternateJsonKey = jsonKey;
			this.params = null;
		}

		/**
		 * Replaces any earlier params rather than appending to them, and returns this so the call
		 * can be chained onto getDDRequest. The order must match the indexes the target function
		 * reads.
		 */
		public DDRequest addParamsInOrder(Object ... params) {
			this.params = params;
			return this;
		}
	}

	@FunctionalInterface
	 interface GetDropDown {
		JSONArray getDD(Object ... arguments) throws DataAccessException;
	}

	/**
	 * One entry per BOOLEAN_OPERATORS constant, in declaration order; the label comes from
	 * operator_method_name and the value from operator_id.
	 */
	private static JSONArray getGroupConditionDDList() {
		final JSONArray groupConditionDropDownList = new JSONArray();
		for (final BOOLEAN_OPERATORS operator : BOOLEAN_OPERATORS.values()) {
			groupConditionDropDownList.put(CasbClientUtils.getDropdownObj(operator.operator_method_name,
					operator.operator_id));
		}
		return groupConditionDropDownList;
	}

	private static JSONArray getActionDDList () {
		final JSONArray actionList = new JSONArray();
		for (final POLICY_ACTION action : POLICY_ACTION.values()) {
			actionList.put(CasbClientUtils.getDropdownObj(action.getActionName(), action.getActionValue()));
		}

		return actionList;
	}

	/**
	 * These labels are fixed strings and are not translated; the values are 1 for Enable and 2 for
	 * Disable.
	 */
	private static JSONArray getEnableDisableDDList () {
		final JSONArray statusList = new JSONArray();
		statusList.put(CasbClientUtils.getDropdownObj("Enable", 1));
		statusList.put(CasbClientUtils.getDropdownObj("Disable", 2));
		return statusList;
	}

	/**
	 * Each category also carries an isPredefined flag in its extra info, so the UI can tell
	 * predefined types from the others.
	 */
	private static JSONArray getProfileType () {
		final JSONArray profileTypeList = new JSONArray();
		for (final CpFilterTypeCategories profileType : CpFilterTypeCategories.values()) {
			final JSONObject extra_infos = new JSONObject();
			extra_infos.put("isPredefined",profileType.getIsPredefined());
			profileTypeList.put(CasbClientUtils.getDropdownObj(profileType.getDisplayText(), profileType.value(), extra_infos));
		}
		return profileTypeList;
	}

	private static JSONArray getSuiteList() {
		final JSONArray suiteList = new JSONArray();
		// The "all" entry is added before the table read, so it is still returned if the read
		// fails. Requesting this list with allOption set therefore gives two "all" entries.
		suiteList.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
		try {
			final DataObject dataObject = CommonUtil.getPersistence().get("CpSuites", (Row) null);
			dataObject.getRowsAsStream("CpSuites").forEachOrdered(row -> {
				// SUITE_UI_NAME holds a resource key that is translated for the label, while
				// SUITE_NAME is used as the raw value.
				final String uiName = I18NUtils.getInstance().getString(row.get("SUITE_UI_NAME").toString());
				final String suiteName = row.get("SUITE_NAME").toString();
				suiteList.put(CasbClientUtils.getDropdownObj(uiName, suiteName));
			});
		} catch (final Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getSuiteList - Exception : ", ex);
		}
		return suiteList;
	}

	private static JSONArray getServiceList() {
		JSONArray serviceList = new JSONArray();
		try {
			// Maps SUITE_ID to SUITE_NAME so each service entry can carry its suite's name. For a
			// service whose SUITE_ID has no suite row, the lookup gives null, and org.json drops a
			// key that is put with a null value.
			final HashMap<Long, String> suiteMap = new HashMap<>();
			final DataObject dataObject = CommonUtil.getPersistence().get("CpSuites", (Row) null);
			dataObject.getRowsAsStream("CpSuites").forEach(row -> {
				suiteMap.put(row.getLong("SUITE_ID"), row.getString("SUITE_NAME"));
			});
			// The service label is used as stored, without translation. The collected array
			// replaces the empty one only if the whole stream finishes; on an exception the empty
			// array from above is returned.
			serviceList = CommonUtil.getPersistence().get("CpServices", (Row) null).getRowsAsStream("CpServices").map(row -> {
				final String service_ui_name = row.getString("SERVICE_UI_NAME");
				final String service_name = row.getString("SERVICE_NAME");
				final Long suite_id = row.getLong("SUITE_ID");
				final JSONObject extra_infos = new JSONObject();
				extra_infos.put("suite_name", suiteMap.get(suite_id));
				return CasbClientUtils.getDropdownObj(service_ui_name, service_name, extra_infos);
			}).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put));
		} catch (final Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getServiceList - Exception : ", ex);
		}
		return serviceList;
	}

	private static JSONArray getDLPTypeList() {
		final JSONArray dlpTypeList = new JSONArray();
		try {
			final DataObject dataObject = CommonUtil.getPersistence().get("CpDLPType", (Row) null);
			dataObject.getRowsAsStream("CpDLPType").forEachOrdered(dlpRow -> {
				final String dlpTypeUI = I18NUtils.getInstance().getString(dlpRow.get("DLP_TYPE_UI").toString());
				final String dlpType = dlpRow.get("DLP_TYPE").toString();
				// getInt returns a boxed Integer, so a missing category is passed through as null
				// rather than causing an unboxing failure here.
				final Integer dlpTypeCategory = dlpRow.getInt("DLP_TYPE_CATEGORY");
				Boolean isPreview = false;
				// A substring test: for example, a DLP_TYPE of "gmail_mailcontrol" gives isPreview
				// true, while "file_upload" gives false.
				if (dlpType.contains("mailcontrol") || dlpType.contains("messagecontrol")) {
					isPreview = true;
				}
				final JSONObject extra_infos = new JSONObject();
				// Always false in this list, whatever the table holds.
				extra_infos.put("dlpTypeEnabledStatus", Boolean.FALSE);
				extra_infos.put("dlpTypeCategory", dlpTypeCategory);
				extra_infos.put("isPreview", isPreview);
				dlpTypeList.put(CasbClientUtils.getDropdownObj(dlpTypeUI, dlpType, extra_infos));
			});
		} catch (final Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getDLPTypeList - Exception : ", ex);
		}
		return dlpTypeList;
	}

	public static JSONArray getProfileGroupList(final Long moduleId, final Long categoryId, final Long selectedProfileGroup) throws DataAccessException {
		// Takes the "profile_group_list" array from the group manager's result and removes its
		// first element, so [a, b, c] comes back as [b, c].
		final JSONArray profileGroupList =  DspPolicyGroupManager.getGroupsDDForUI(moduleId, categoryId, selectedProfileGroup).getJSONArray("profile_group_list");
		profileGroupList.remove(0);
		return profileGroupList;
	}

	/**
	 * The labels are translated, while the values stay the lowercase words all, enabled and
	 * disabled.
	 */
	private static JSONArray getPredefinedListStatus() {
		final JSONArray statusList = new JSONArray();
		statusList.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
		statusList.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("ads.common.text.enabled"), "enabled"));
		statusList.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("ads.common.text.disabled"), "disabled"));
		return statusList;
	}

	private static JSONArray getLoginControlConditionTypes() {
		final JSONArray conditionTypes = new JSONArray();
		conditionTypes.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.contains"), "contains"));
		conditionTypes.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.not_contains"), "not_contains"));
		conditionTypes.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.regex"), "regex"));
		return conditionTypes;
	}

	private static JSONArray getMailControlFromOrToValues() {
		final JSONArray values = new JSONArray();
		// The "Anyone" value is capitalised, unlike the lowercase regex and contains values.
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.anyone"), "Anyone"));
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.policy.profile.condition.regex"), "regex"));
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.condition.contains"), "contains"));
		return values;
	}

	private static JSONArray getMailControlAttachmentValues() {
		final JSONArray values = new JSONArray();
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("cp.op.server.policy.mail_control.attachment.attached"), "is_present"));
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("cp.op.server.policy.mail_control.attachment.not_attached"), "is_not_present"));
		return values;
	}

	private static JSONArray getMailControlBodyValues() {
		final JSONArray values = new JSONArray();
		// Uses the reports "all data" label but the value "Anyone", the same value the From/To
		// list uses.
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.risk_analysis.reports.all_data"), "Anyone"));
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.attachment"), "attachment"));
		values.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.cp.config.profile.mail_control.content"), "content"));
		return values;
	}

	private static JSONArray getFiltersDDList() {
		final JSONArray filterList = new JSONArray();
		JSONObject filterJson;
		// The translator instance is fetched once and reused for all four lookups below.
		final AdapterI18NBase rb = I18NUtils.getInstance();
		// Each filter object gets a tooltip_message field added after creation; the values are 1
		// for request and 2 for response.
		filterJson = CasbClientUtils.getDropdownObj(rb.getString("dsp.cp.policy.profile.filter.request"), 1);
		filterJson.put("tooltip_message", rb.getString("dsp.cp.policy.profile.filter.request.tooltip"));
		filterList.put(filterJson);
		filterJson = CasbClientUtils.getDropdownObj(rb.getString("dsp.cp.policy.profile.filter.response"), 2);
		filterJson.put("tooltip_message", rb.getString("dsp.cp.policy.profile.filter.response.tooltip"));
		filterList.put(filterJson);
		return filterList;
	}

	//create a new instance of DDRequest and return it
	public static DDRequest getDDRequest (DDNames ddname, boolean allOption) {
		// The outer instance exists only to satisfy the inner-class constructor and is not kept.
		return (new CasbPolicyDropDown()).new DDRequest(ddname, allOption);
	}

	//create a new instance of DDRequest and return it
	//The DD json will be added with the key given in alternateJsonKey
	public static DDRequest getDDRequest (DDNames ddname, boolean allOption, String alternateJsonKey) {
		return (new CasbPolicyDropDown()).new DDRequest(ddname, allOption, alternateJsonKey);
	}

	//DDs are always sent back as an array inside resultant json, even if there is only 1 ddRequest in list
	public static JSONObject getDropDownData(List<DDRequest> ddRequestList) throws DataAccessException {
		JSONObject returnData = new JSONObject();

		// Requests are processed in list order. If two requests end up with the same key, the
		// later array overwrites the earlier one.
		for (DDRequest ddRequest : ddRequestList) {
			JSONArray dropDown = new JSONArray();
			if (ddRequest.allOption) {
				// The label is the translated "fap.common.all". The value is "all".
				dropDown.put(CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all"));
			}

			// Copies each built entry after the optional "all" entry. A DataAccessException from
			// any builder propagates and discards everything gathered so far.
			ddRequest.ddname.getDropDownData(ddRequest.params).forEach(result -> {dropDown.put(result);});
			// For example, ENABLE_DISABLE with the alternate key "state" is stored under "state"
			// instead of "status_list".
			String jsonKey = (ddRequest.alternateJsonKey == null) ? ddRequest.ddname.jsonKey : ddRequest.alternateJsonKey;
			returnData.put(jsonKey, dropDown);
		}
		return returnData;
	}
}
