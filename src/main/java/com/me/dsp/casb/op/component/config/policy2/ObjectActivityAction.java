/*
 * Carries one object/activity pair with its chosen action, its enabled state and the policies that
 * use it, and turns those policies into JSON for display. Display names come from the UI name
 * columns of the object and activity rows when those rows are present, and fall back to the plain
 * strings otherwise.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ObjectActivityAction{
    private Row objectRow;
    private Row activityRow;
    private String action;
    private String activity;
    private String object;
    private Boolean isEnabled = false;
    /**
     * Keys are policy rows, each mapped to the list of its profile rows.
     */
    private Map<Row,List<Row>> enabledPolicyRows;

    public ObjectActivityAction(String object, String activity, Row objectRow, Row activityRow, String action, Boolean isEnabled, Map<Row,List<Row>> enabledPolicyRows){
        this.object = object;
        this.activity = activity;
        this.objectRow = objectRow;
        this.activityRow = activityRow;
        this.action = action;
        this.isEnabled = isEnabled;
        this.enabledPolicyRows = enabledPolicyRows;
    }

    public String getObjectName(){
        if(this.objectRow != null){
            return (String) objectRow.get("OBJECT_UI_NAME");
        }else{
            return this.object;
        }
    }
    
    public String getActivityName(){
        if(this.activityRow != null){
            return (String) activityRow.get("ACTIVITY_UI_NAME");
        }else{
            return this.activity;
        }
    }
    
    public Boolean isEnabled(){
        return this.isEnabled;
    }

    public String getAction(){
        return this.action;
    }

    /**
     * Builds one JSON object per policy, holding POLICY_ID, POLICY_NAME and a PROFILES array in
     * which each profile entry carries a link; for example, policy 5 with profile 9 gives
     * #/4/config/admin/editpolicy/5?showEditProfile=9. The array follows the map's iteration
     * order.
     */
    public JSONArray getEnabledPolicyAsJSONObject(){
        JSONArray result = new JSONArray();
        enabledPolicyRows.forEach((policy, profileList) -> {

            Long policyId = (Long)policy.get("POLICY_ID");
            String policyName = (String)policy.get("POLICY_NAME");

            JSONObject policyJson = new JSONObject();
            policyJson.put("POLICY_ID", policyId);
            policyJson.put("POLICY_NAME", policyName);
            
            JSONArray profileJSONArr = new JSONArray();
            profileList.forEach((profile) -> {
                JSONObject profileJson = new JSONObject();
                Long profileId = (Long)profile.get("PROFILE_ID");
                profileJson.put("PROFILE_ID", profileId);
                profileJson.put("PROFILE_NAME", profile.get("PROFILE_NAME"));
                
                profileJson.put("POLICY_URL","#/4/config/admin/editpolicy/"+policyId+"?showEditProfile="+profileId);
                profileJSONArr.put(profileJson);
            });
            
            policyJson.put("PROFILES", profileJSONArr);
            result.put(policyJson);

        });

        return result;
    }
    
    /**
     * Counts policies, not profiles: one policy with three profiles gives 1.
     */
    public int getEnabledPolicyCount(){
        return enabledPolicyRows.size();
    }

}
