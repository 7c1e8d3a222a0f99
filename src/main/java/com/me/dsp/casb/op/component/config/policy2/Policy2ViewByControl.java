/*
 * Collects, for one object, activity and action control, which suite and service pairs have that
 * control enabled as a policy, and renders the result as JSON for a view grouped by control.
 * Callers go through the static addData, which finds or creates one instance per control in a
 * caller-owned map and then calls addPolicy for the current suite and service. addPolicy asks the
 * data manager once per pair and stores a SuiteService. getAsJsonObject later turns the stored
 * pairs into localized names plus enabled and possible policy lists.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.policy2.CpActions;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Policy2ViewByControl {
  private String object, activity, action;
  private Row objectRow, activityRow;
  /**
   * Keyed by suite name joined to service name. LinkedHashMap keeps pairs in the order they were
   * first added, which is the order they appear in the JSON arrays.
   */
  Map<String, SuiteService> suiteServiceUniqueMap = new LinkedHashMap<>();

  Policy2ViewByControl(String object, Row objectRow, String activity, Row activityRow, String action) {
    this.object = object;
    this.action = action;
    this.activity = activity;
    this.activityRow = activityRow;
    this.objectRow = objectRow;
  }

  public void addPolicy(String suite, Row suiteRow, String service, Row serviceRow, AdapterPolicy2DataManagerBase dataManager)
      throws Exception {
    String key = suite + service; // TODO Change this to Row or something better
    // Only the first call for a given suite and service is recorded; repeats do nothing and make
    // no data manager calls.
    if (!suiteServiceUniqueMap.containsKey(key)) {
      if (dataManager.isPolicyEnabled(suite, service, object, activity, action)) {
        Map<Row, List<Row>> enabledPolicyRows = dataManager.getEnabledPoliciesAndProfiles(suite, service, object, activity, action);
        suiteServiceUniqueMap.put(key, new SuiteService(suite, suiteRow, service, serviceRow, Boolean.TRUE, enabledPolicyRows));
      } else {
        // Disabled pairs carry a null policy map; SuiteService reads that map only for enabled
        // pairs.
        suiteServiceUniqueMap.put(key, new SuiteService(suite, suiteRow, service, serviceRow, Boolean.FALSE, null));
      }
    }
  }

  public JSONObject getAsJsonObject() {
    AdapterI18NBase rb = I18NUtils.getInstance();
    JSONObject result = new JSONObject();
    Map<String, JSONArray> jsonDataMap = getDataAsJSONArray();
    // The object, activity and action UI names are used as resource keys; when a row was null, the
    // raw name itself is looked up.
    result
        .put("OBJECT", rb.getString(getObjectUIName()))
        .put("ACTIVITY", rb.getString(getActivityUIName()))
        .put("DLP_ACTION", rb.getString(CpActions.getInstance().getActionUIName(action)))
        .put("ENABLED_POLICIES", jsonDataMap.get("ENABLED_POLICIES"))
        .put("POSSIBLE_POLICIES", jsonDataMap.get("POSSIBLE_POLICIES"));
    return result;
  }

  public Map<String, JSONArray> getDataAsJSONArray() {
    AdapterI18NBase rb = I18NUtils.getInstance();
    Map<String, JSONArray> result = new HashMap<>();
    JSONArray enabled = new JSONArray();
    JSONArray disabled = new JSONArray();
    suiteServiceUniqueMap.forEach((key, obj) -> {
      JSONObject policyJSON = new JSONObject();
      policyJSON
          .put("CP_CLOUD_SERVICE", obj.getServiceUIName())
          .put("CP_SUITE", obj.getSuiteUIName());
      if (obj.isEnabled()) {
        policyJSON
            .put("ENABLED_POLICIES", obj.getEnabledPolicyAsJSONObject())
            .put("ENABLED_POLICY_COUNT", obj.getEnabledPolicyCount());
        enabled.put(policyJSON);
      } else {
        // Pairs without the control enabled point to the new-policy page instead of listing
        // policies.
        policyJSON.put("POLICY_URL", "#/4/config/admin/editpolicy/new?showEditProfile=new&category_id=1");
        disabled.put(policyJSON);
      }
    });
    result.put("ENABLED_POLICIES", enabled);
    result.put("POSSIBLE_POLICIES", disabled);
    return result;
  }

  public String getObjectUIName() {
    if (objectRow != null) {
      return (String) objectRow.get("OBJECT_UI_NAME");
    }
    return object;
  }

  public String getActivityUIName() {
    if (activityRow != null) {
      return (String) activityRow.get("ACTIVITY_UI_NAME");
    }
    return activity;

  }

  public static void addData(
      String suite, String service, String object, String activity, Row suiteRow, Row serviceRow, Row objectRow, Row activityRow, Map resultMap,
      JSONArray actionJsonArr, JSONObject filterJSON, AdapterPolicy2DataManagerBase dataManager) throws Exception {
    // Stays null unless a DLP_ACTION filter names a specific action, and null means every action
    // in actionJsonArr is taken. A value of "all" in any case also means no filter.
    String actionFilterData = null;
    if (filterJSON != null) {
      JSONObject actionFilterJSON = filterJSON.optJSONObject("DLP_ACTION");
      if (actionFilterJSON != null) {
        // getString throws if the filter object has no "value" entry.
        String actionFilterValue = actionFilterJSON.getString("value");
        if (actionFilterValue != null && !actionFilterValue.equalsIgnoreCase("all")) {
          actionFilterData = actionFilterValue;
        }
      }
    }
    for (Object action : actionJsonArr) {
      // Matching is case-insensitive on the action's string form, so filter "block" accepts action
      // "Block".
      if (actionFilterData == null || actionFilterData.equalsIgnoreCase(action.toString())) {
        // For object "File", activity "Upload" and action "Block" the key is "FileUploadBlock", so
        // calls for other suites and services reuse the same instance.
        String key = object + activity + action;// TODO Change this to Row or something better
        Policy2ViewByControl viewByControlData = (Policy2ViewByControl) resultMap.get(key);
        if (viewByControlData == null) {
          viewByControlData = new Policy2ViewByControl(object, objectRow, activity, activityRow, action.toString());
          resultMap.put(key, viewByControlData);
        }
        viewByControlData.addPolicy(suite, suiteRow, service, serviceRow, dataManager);
      }
    }

  }
}
