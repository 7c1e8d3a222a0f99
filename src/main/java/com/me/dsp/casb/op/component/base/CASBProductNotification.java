/*
 * Lists the gateway servers marked disabled in the DspWgServerConfig table and identifies the CASB
 * module, id 6, to the framework's notification handling. CASBLicenseNotifier reads the module id
 * from the shared instance when it builds license details.
 */
package com.me.dsp.casb.op.component.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.dsp.framework.component.notification.NotificationListener;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CASBProductNotification implements NotificationListener{

    /**
     * Read without the lock in getInstance; volatile makes that read see a fully constructed
     * instance.
     */
    private static volatile CASBProductNotification instance = null;
    
    public static CASBProductNotification getInstance(){
        if(instance==null){
            synchronized(CASBProductNotification.class){
                if(instance==null){
                    instance = new CASBProductNotification();
                }
            }
        }
        return instance;
    }
    
    public JSONObject getDisbaledServerDetails() throws Exception {
            // Selects only the rows whose IS_ENABLED column equals false.
            Criteria criteria = new Criteria(Column.getColumn("DspWgServerConfig", "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL);
            ArrayList<HashMap<String, Object>> serverList = CommonDBUtils.getTableValues("DspWgServerConfig", criteria);
            JSONArray serverArray = new JSONArray();
            // Each row becomes an entry with agentName from ALIAS and agentID from CONFIG_ID; with
            // org.json, a null column value leaves that key out. With no disabled servers the
            // result is SERVER_LIST with an empty array.
            for(HashMap<String, Object> serverMap : serverList){
                    JSONObject serverObj = new JSONObject();
                    serverObj.put("agentName", serverMap.get("ALIAS"));
                    serverObj.put("agentID", serverMap.get("CONFIG_ID"));
                    serverArray.put(serverObj);
            }
            JSONObject result = new JSONObject();
            result.put("SERVER_LIST", serverArray);
            return result;
    }
    
    @Override
    public Long getModuleId() {
        return 6L;
    }

    @Override
    public String getModuleName() {
        return "fap.FAPTotalTabs.webgateway";
    }   
}
