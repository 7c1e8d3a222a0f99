/*
 * Lists every web gateway configured in WebGatewayManager as a table row, reading config and sync
 * status from each WebGateway object rather than querying a table. getData ignores the
 * EmberTable's range, sort and search input, so all gateways come back at once and getCount is
 * just the number of configured IDs.
 */
package com.me.dsp.casb.op.component.embertable.listserver;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class WgServersEmberTable implements DefaultEmberTable {


	private static volatile WgServersEmberTable instance = null;

	public static WgServersEmberTable getInstance() {
		if (instance == null) {
			synchronized (WgServersEmberTable.class) {
				// Rechecked under the lock so concurrent first callers share one instance.
				if (instance == null) {
					
						instance = new WgServersEmberTable();
					}
				
			}
		}
		return instance;
	}


	@Override
	public ArrayList<HashMap<String,Object>> getData(EmberTable emberTable) throws Exception {
        ArrayList<HashMap<String,Object>> retArray = new ArrayList<HashMap<String,Object>>();
        Long[] sourceIDs = WebGatewayManager.getConfiguredServerIds();
        for (Long sourceID : sourceIDs) {
        	WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);
            HashMap<String,Object> obj = new HashMap<String,Object>();
            obj.put("SOURCE_ID", gatewayObj.config().sourceID());
            obj.put("ALIAS", gatewayObj.config().alias());
            // Host name and proxy port joined by " : ", so host gw1 on port 8080 shows as gw1 :
            // 8080.
            obj.put("SERVER", gatewayObj.config().sourceName()+" : "+gatewayObj.config().proxyPort());
            obj.put("SERVER_OS", gatewayObj.config().hostOS());
			// The code computed from sync status drives the message, severity and link fields
			// below; the severity and link lookups assume getStatusCodeEnum finds a matching enum.
			Long adsStatusCode = gatewayObj.syncStatus().calculateStatusCode();
			CasbAdsStatusCodes statusCodeEnum = CasbAdsStatusCodes.getStatusCodeEnum(adsStatusCode);
			obj.put( "STATUS", CasbAdsStatusCodes.getMessage(adsStatusCode));
			obj.put( "STATUS_CODE", adsStatusCode);
			obj.put( "SEVERITY", statusCodeEnum.severity().id());
			obj.put( "link_text", statusCodeEnum.linkText());
			obj.put( "link_type", statusCodeEnum.linkType());
			obj.put( "link_value", statusCodeEnum.linkValue());
            obj.put("ENABLED_STATUS", gatewayObj.config().isEnabled());
            // Receive and sync times go out as display strings formatted by CasbCommonUtils.
            obj.put("LAST_EVENT_TIME" , CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().dataRcvdTime())); 
            obj.put("LAST_SYNC_TIME", CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().lastsyncTime()));
            retArray.add(obj);
        }
		return retArray;
	}

	@Override
	public int getCount(EmberTable emberTable) throws Exception {
		return WebGatewayManager.getConfiguredServerIds().length ;
	}

}
