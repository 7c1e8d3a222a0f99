// Stand-in for the host's gateway add request: the JSON sent when a gateway server is added.
package com.manageengine.dsp.casb.component.config.src.objects;

import org.json.JSONObject;

public class GatewayTson {
    private final JSONObject json;

    public GatewayTson(JSONObject json) {
        this.json = json;
    }

    public String SOURCE_NAME() {
        return json.optString("SOURCE_NAME", null);
    }
}
