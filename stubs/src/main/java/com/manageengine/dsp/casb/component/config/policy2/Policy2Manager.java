// Stand-in for the host's policy manager: records on every configured gateway that policies changed.
package com.manageengine.dsp.casb.component.config.policy2;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;

public class Policy2Manager {

    public static void updatePolicy2Time() {
        WebGatewayManager.getConfiguredServersList().forEach(WebGateway::updatePolicy2Time);
    }
}
