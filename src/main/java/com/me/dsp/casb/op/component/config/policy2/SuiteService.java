/*
 * Holds one suite and service pair for a control, whether the control is enabled for it, and the
 * enabled policies with their profiles, and renders these for Policy2ViewByControl. UI names fall
 * back to the raw names when the lookup rows are null.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SuiteService {
  private String suite, service;
  private Row suiteRow, serviceRow;
  /**
   * Policy rows mapped to their profile rows; null when the pair is not enabled.
   */
  private Map<Row, List<Row>> enabledPolicyRows;
  Boolean isEnabled = Boolean.FALSE;

  public SuiteService(String suite, Row suiteRow, String service, Row serviceRow, Boolean isEnabled, Map<Row, List<Row>> enabledPolicyRows) {
    this.suite = suite;
    this.suiteRow = suiteRow;
    this.service = service;
    this.serviceRow = serviceRow;
    this.isEnabled = isEnabled;
    this.enabledPolicyRows = enabledPolicyRows;

  }

  public String getSuiteUIName() {
    if (suiteRow != null) {
      return (String) suiteRow.get("SUITE_UI_NAME");
    }
    return suite;
  }

  public String getServiceUIName() {
    if (serviceRow != null) {
      return (String) serviceRow.get("SERVICE_UI_NAME");
    }

    return service;
  }

  public Boolean isEnabled() {
    return isEnabled;
  }

  /**
   * Call only when enabled, since the map is null otherwise. Each policy becomes an object with a
   * PROFILES array, and each profile gets an edit link: policy 5 with profile 7 gives
   * "#/4/config/admin/editpolicy/5?showEditProfile=7".
   */
  public JSONArray getEnabledPolicyAsJSONObject() {
    JSONArray result = new JSONArray();
    enabledPolicyRows.forEach((policy, profileList) -> {
      Long policyId = (Long) policy.get("POLICY_ID");
      String policyName = (String) policy.get("POLICY_NAME");
      JSONObject policyJson = new JSONObject();
      policyJson.put("POLICY_ID", policyId);
      policyJson.put("POLICY_NAME", policyName);
      JSONArray profileJSONArr = new JSONArray();
      profileList.forEach(profile -> {
        JSONObject profileJson = new JSONObject();
        Long profileId = (Long) profile.get("PROFILE_ID");
        profileJson.put("PROFILE_ID", profileId);
        profileJson.put("PROFILE_NAME", profile.get("PROFILE_NAME"));
        profileJson.put("POLICY_URL", "#/4/config/admin/editpolicy/" + policyId + "?showEditProfile=" + profileId);
        profileJSONArr.put(profileJson);
      });
      policyJson.put("PROFILES", profileJSONArr);
      result.put(policyJson);
    });
    return result;
  }

  /**
   * Counts policies, not profiles, and like the method above it needs a non-null map.
   */
  public int getEnabledPolicyCount() {
    return enabledPolicyRows.size();
  }

}
