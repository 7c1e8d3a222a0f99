/*
 * Groups application-view data for one suite and cloud service pair: each distinct object,
 * activity and action combination becomes an ObjectActivityAction, marked enabled or not by the
 * data manager. getPolicy2List's row loop fills the groups through the static addData, and reads
 * them back through getAsJsonObject, which splits the combinations into enabled and possible
 * policies.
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

public class Policy2ViewByApp
{
    private String       suiteName;
    private String       serviceName;
    private Row          suiteRow;
    private Row          serviceRow;
    
    /**
     * Keyed by object, activity and action joined as one string, in first-seen order, which is the
     * order of the output lists.
     */
    private Map<String,ObjectActivityAction> objActivityAction = new LinkedHashMap<String,ObjectActivityAction>();
    
    Policy2ViewByApp(String suiteName, String serviceName, Row suiteRow, Row serviceRow)
    {
        this.suiteName    = suiteName;
        this.serviceName  = serviceName;
        this.suiteRow     = suiteRow;
        this.serviceRow   = serviceRow;
    }
    
    /**
     * Each action in the array is handled separately; only the first occurrence of a key is
     * stored, so the data manager is asked once per key. Enabled entries keep the map of enabled
     * policy rows, disabled ones get null.
     */
    public void addPolicy(String object, String activity, Row objectRow, Row activityRow, JSONArray actionJsonArr, AdapterPolicy2DataManagerBase dataManager)
        throws Exception
    {
        for (Object action : actionJsonArr) 
        {  
            String key = object+activity+action.toString();
            if (!objActivityAction.containsKey(key))
            {
                if (dataManager.isPolicyEnabled(this.suiteName, this.serviceName, object, activity, action.toString()))
                {
                    Map<Row, List<Row>> enabledPolicyRows = dataManager.getEnabledPoliciesAndProfiles(this.suiteName, this.serviceName, object, activity, action.toString());
                    
                    objActivityAction.put(key, new ObjectActivityAction(object, activity, objectRow, activityRow, action.toString(), Boolean.TRUE, enabledPolicyRows));
                }
                else
                {
                    objActivityAction.put(key, new ObjectActivityAction(object, activity, objectRow, activityRow, action.toString(), Boolean.FALSE, null));
                }
            }
        }
    }
    
    public JSONObject getAsJsonObject()
    {
        JSONObject result = new JSONObject();
        
        Map<String, JSONArray> keyMap = getPolicyDataAsJSONArray();
        
        result
        .put("CP_CLOUD_SERVICE", getServiceName())
        .put("CP_SUITE", getSuiteName())
        .put("GRADIENT_CLASS", getGradient())
        .put("ICON_CLASS", getIcon())
        .put("ENABLED_POLICIES", keyMap.get("ENABLED_POLICIES"))
        .put("POSSIBLE_POLICIES", keyMap.get("POSSIBLE_POLICIES"));
        
        return result;
    }
    
    /**
     * Uses the joined row's display name, falling back to the raw name when the left join found no
     * service row.
     */
    public String getServiceName()
    {
        if (serviceRow != null)
        {
            return (String) serviceRow.get("SERVICE_UI_NAME");
        }
        return serviceName;
    }

    public String getSuiteName()
    {
        if(suiteRow != null)
        {
            return (String) suiteRow.get("SUITE_UI_NAME");
        }
        return suiteName;
    }
    
    /**
     * Without a service row the gradient falls back to "gradient5" and the icon to an empty
     * string.
     */
    public String getGradient()
    {
        if(serviceRow != null)
        {
            return (String) serviceRow.get("GRADIENT_CLASS");
        }
        return "gradient5";
    }
    
    public String getIcon()
    {
        if(serviceRow != null)
        {
            return (String) serviceRow.get("ICON_CLASS");
        }
        return "";
    }
    
    /**
     * Names pass through the resource bundle as i18n keys, with the action first mapped to its UI
     * name by CpActions. Enabled entries carry their policies and count; the rest get a fixed link
     * to the new-policy form and are listed as possible policies.
     */
    public Map<String,JSONArray> getPolicyDataAsJSONArray()
    {
        AdapterI18NBase rb = I18NUtils.getInstance();
        Map<String,JSONArray> result = new HashMap<String, JSONArray>();
        
        JSONArray enabled = new JSONArray(); 
        JSONArray disabled = new JSONArray();
        
        objActivityAction.forEach((key, obj) -> {
            
            JSONObject policyJson = new JSONObject();
            
            policyJson.put("OBJECT", rb.getString(obj.getObjectName()))
            .put("ACTIVITY", rb.getString(obj.getActivityName()))
            .put("DLP_ACTION", rb.getString(CpActions.getInstance().getActionUIName(obj.getAction())));
            
            if (obj.isEnabled())
            {
                policyJson.put("ENABLED_POLICIES", obj.getEnabledPolicyAsJSONObject()).put("ENABLED_POLICY_COUNT",obj.getEnabledPolicyCount());
                enabled.put(policyJson);
            }
            else
            {
                policyJson.put("POLICY_URL", "#/4/config/admin/editpolicy/new?showEditProfile=new&category_id=1");
                disabled.put(policyJson);
            }
        });
        
        result.put("ENABLED_POLICIES", enabled);
        result.put("POSSIBLE_POLICIES", disabled);
        
        return result;
    }
    
    /**
     * Uses suite plus service as the map key, creates the group the first time that pair appears,
     * and then adds this row's combinations to it.
     */
    public static void addData(String suite, String service, String object, String activity, Row suiteRow, Row serviceRow, Row objectRow, Row activityRow, Map resultMap, JSONArray actionJsonArr, AdapterPolicy2DataManagerBase dataManager)
        throws Exception
    {
        String key = suite+service;
        Policy2ViewByApp viewByAppData = (Policy2ViewByApp)resultMap.get(key);
        
        if (viewByAppData == null)
        {
            viewByAppData = new Policy2ViewByApp(suite, service, suiteRow, serviceRow); 
            resultMap.put(key, viewByAppData);
        }
        viewByAppData.addPolicy(object, activity, objectRow, activityRow, actionJsonArr, dataManager);
    }
}
