// Stand-in for the host's gateway server utils adapter contract: what the module's AdapterCpServerUtilsOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.objects.GatewayTson;
import java.util.ArrayList;

public interface AdapterCpServerUtilsBase {
    Boolean notifyGatewayServerAdditionToFW(GatewayTson gatewayJson, Long sourceId) throws Exception;

    Boolean notifyGatewayServerDeletionToFW(WebGateway gateway, Long sourceId) throws Exception;

    ArrayList<String> getMetaTableList(Long from, long to, Long sourceId, String repositoryName);

    void createReportsTable(Long sourceId) throws Exception;

    Boolean notifyGatewayServerEnableOrDisableToFW(WebGateway gateway, Long sourceId) throws Exception;

    String getTechnicianTimeZone();

    String getTechnicianDateFormat();

    Long getAdsStatusCodeFromFw(WebGateway gateway);

    void setStatusToDB(WebGateway gateway) throws Exception;

    void updateWgServerLog(WebGateway gateway, Long adsStatusCode, String... messageParams) throws Exception;
}
