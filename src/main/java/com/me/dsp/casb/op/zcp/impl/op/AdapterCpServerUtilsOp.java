/*
 * Server-side helpers the gateway code reaches through its base interface. They log a gateway
 * server's addition or removal to the notification manager, list data tables and create report
 * tables for a source, and expose the technician's time zone and date format. Gateway status is
 * recorded two ways: as the STATUS column on the server row, computed from sync state, and as a
 * new timestamped row in DspWgServerLogs. Most methods delegate in a single call.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;
import com.manageengine.dsp.casb.component.config.src.objects.GatewayConfig;
import com.manageengine.dsp.casb.component.config.src.objects.GatewayTson;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.manageengine.dsp.framework.component.notification.NotificationManager;
import com.manageengine.dsp.framework.utils.TimeUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.fap.common.server.TemplateTableHandler;
import com.manageengine.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterCpServerUtilsOp implements AdapterCpServerUtilsBase {

    /**
     * Addition and deletion go to the same logger and differ only in the flag (TRUE here, FALSE on
     * deletion) and in where the source name comes from; both return TRUE, so failures surface
     * only as exceptions.
     */
    public Boolean notifyGatewayServerAdditionToFW(GatewayTson gatewayJson, Long sourceId) throws Exception
    {
        NotificationManager.getInstance().logAddedOrRemovedServerDetails(sourceId, gatewayJson.SOURCE_NAME(), Boolean.TRUE, 6L);
        return Boolean.TRUE;
    }

    public Boolean notifyGatewayServerDeletionToFW(WebGateway gateway, Long sourceId) throws Exception
    {
        NotificationManager.getInstance().logAddedOrRemovedServerDetails(sourceId, gateway.config().sourceName(), Boolean.FALSE, 6L);
        return Boolean.TRUE;
    }

    @Override
    public ArrayList<String> getMetaTableList(Long from, long to, Long sourceId, String repositoryName)
    {
        return DataTableUtil.getDataTableList(from, to, sourceId, repositoryName);
    }

    public void createReportsTable(Long sourceId) throws Exception {
        // The table prefix list is fetched with a null argument, and the whole list of maps is
        // passed on to create this source's report tables.
        List<Map<String, Object>> tableList = WebGatewayUtil.getTablePrefixList(null);
        TemplateTableHandler.createReportsTable(sourceId, tableList);
    }

    public Boolean notifyGatewayServerEnableOrDisableToFW(WebGateway gateway, Long sourceId) throws Exception
    {
        return Boolean.TRUE;
    }

    public String getTechnicianTimeZone(){
        return TimeUtil.getTimeZoneStr();
    }

    public String getTechnicianDateFormat(){
        return TimeUtil.getDateFormat();
    }

    public Long getAdsStatusCodeFromFw(WebGateway gateway){
        // This reads the status already held in the config; it does not recompute it from sync
        // state as setStatusToDB does.
        return gateway.config().statusLong();
    }

    @Override
    public void setStatusToDB(WebGateway gateway) throws Exception
    {
        // The code is derived from the current sync state and written as a string into STATUS on
        // the server row matched by SOURCE_ID.
        Long adsStatusCode = gateway.syncStatus().calculateStatusCode();
        WebGatewayUtil.updateServerObject(gateway.config().row(), "SOURCE_ID", new String[]{"STATUS"}, new Object[]{adsStatusCode.toString()});
    }

    @Override
    public void updateWgServerLog(WebGateway gateway, Long adsStatusCode, String... messageParams) throws Exception {

        GatewayConfig gatewayConfig = gateway.config();

        // Each call appends a new log row; earlier rows for the source are never updated.
        Row row = new Row("DspWgServerLogs");
        row.set("SOURCE_ID", gatewayConfig.sourceID());
        row.set("ALIAS", gatewayConfig.alias());
        row.set("LOGGED_TIME", System.currentTimeMillis());
        row.set("STATUS_CODE", adsStatusCode);
        // The stored message is built from the status code with messageParams filled in, alongside
        // the numeric code and the epoch-millisecond time.
        row.set("STATUS", CasbAdsStatusCodes.getMessage(adsStatusCode, messageParams));

        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DBUtils.getPersistence().add(dataObject);
    }
}
