// Stand-in for the host's server utils adapter contract: the port and protocol the server listens on.
package com.manageengine.dsp.framework.zcp.impl.base;

import org.json.JSONObject;

public interface AdapterServerUtilsBase {

	JSONObject getPortAndProtocol() throws Exception;
}
