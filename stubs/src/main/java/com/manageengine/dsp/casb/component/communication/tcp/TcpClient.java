// Stand-in for the host's TCP channel to a gateway: logs the message it was asked to send.
package com.manageengine.dsp.casb.component.communication.tcp;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import java.util.logging.Logger;
import org.json.JSONObject;

public class TcpClient {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private final String api;

    public TcpClient(String api) {
        this.api = api;
    }

    public void sendMsg(JSONObject data, WebGateway gateway) {
        LOGGER.info("TcpClient - " + api + " to " + gateway.config().alias() + " : " + data);
    }
}
