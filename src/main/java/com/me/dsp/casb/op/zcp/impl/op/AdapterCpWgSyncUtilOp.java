/*
 * Sends sync commands to a web gateway agent over that gateway's TCP client. requestSync sends
 * this server's port and protocol to the requestSync endpoint on the calling thread.
 * deleteServerSync sends the agent UID to the deleteServer endpoint from a new thread, so the
 * caller does not wait and its errors are only logged.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.component.communication.tcp.TcpClient;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpWgSyncUtilBase;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdapterCpWgSyncUtilOp implements AdapterCpWgSyncUtilBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public void requestSync(WebGateway webgateway) throws Exception {
        LOGGER.info("Casb_Op - requestSync - "+webgateway.config().alias());
        TcpClient tcpClient = webgateway.getTcpClient("api/agent/webgateway/requestSync");
        JSONObject tcpData = new JSONObject();
        // Port and protocol come from whichever AdapterServerUtilsBase implementation ImplSwitcher
        // returns; getInt or getString throws before anything is sent if either is missing.
        JSONObject resultJSON = ImplSwitcher.getInstance(AdapterServerUtilsBase.class).getPortAndProtocol();
        tcpData.put("SERVER_PORT", resultJSON.getInt("SERVER_PORT"));
        tcpData.put("SERVER_PROTOCOL", resultJSON.getString("SERVER_PROTOCOL"));

        tcpClient.sendMsg(tcpData,webgateway);
    }

    /**
     * This returns as soon as the thread starts; send errors are caught inside run and never reach
     * the caller.
     */
    public void deleteServerSync(WebGateway webGateway) throws Exception
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.info("Casb_Op - deleteServerSync - " + webGateway.config().alias());

                    TcpClient tcpClient = webGateway.getTcpClient("api/agent/webgateway/deleteServer");
                    JSONObject deleteData = new JSONObject();
                    deleteData.put("AGENT_UID", webGateway.config().agentUID());
                    tcpClient.sendMsg(deleteData,webGateway);

                } catch (Exception e) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(),e);
                }
            }
        }, WebGateway.class.getSimpleName()+"_deleteServerSync_"+webGateway.config().sourceID());

        // The thread is never joined, so later calls can run before the delete message has been
        // sent.
        thread.start();
    }
}
