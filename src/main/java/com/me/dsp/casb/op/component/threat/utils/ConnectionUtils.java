/*
 * Supplies an OAuth access token for calls to the threat feed service and caches it in shared
 * static state. On first use, or once the cache has expired, the stored refresh token from
 * ThreatUtils is exchanged for new login details with an HTTP GET to the configured threat host.
 * getAuthorizedThreatResponse puts the cached token into the Authorization header of a
 * caller-built client and sends it. All methods that touch the cache are static synchronized, so
 * they share one class-wide lock, and cleanThreatLoginDetails forces a new fetch on the next call.
 */
package com.me.dsp.casb.op.component.threat.utils;

import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.me.dsp.casb.op.component.threat.properties.ThreatProperties;
import com.me.dsp.casb.op.component.threat.utils.HttpUtils.HttpClient;
import com.me.dsp.casb.op.component.threat.utils.HttpUtils.HttpResult;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtils {
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	private static long threatValidUptoMills;
	private static JSONObject threatLoginDetails;

	private static synchronized JSONObject getThreatLoginDetails() throws JSONException, IOException {
		// The ttl is added to the current time as milliseconds, so details fetched at time T with
		// ttl 3600000 are reused until T+3600000 and then fetched again.
		if (null == threatLoginDetails || System.currentTimeMillis() > threatValidUptoMills) {
			String token = ThreatUtils.getThreatAuthToken();
			threatLoginDetails = fetchNewThreatLoginDetails(token);
			threatValidUptoMills = System.currentTimeMillis() + threatLoginDetails.getLong("ttl");
			
			String accessToken = threatLoginDetails.get("oAuthAccessToken").toString();
			LOGGER.log(Level.INFO, "got accessToken:{0}", CasbCommonUtils.hideToSecure(accessToken));
		}
		return threatLoginDetails;
	}
	
	
	/**
	 * Details are expected to hold "ttl" and "oAuthAccessToken"; a non-2xx status becomes an
	 * IOException whose message carries the HttpResult text.
	 */
	public static synchronized JSONObject fetchNewThreatLoginDetails(String token) throws IOException, JSONException {
		LOGGER.log(Level.INFO, "getLoginDetails : Url : {0}{1}?refToken={2}",
				new Object[] { ThreatProperties.getThreatHost(), ThreatProperties.getThreatTokenURI(),
				CasbCommonUtils.hideToSecure(token) });
		HttpClient client = new HttpClient(ThreatProperties.getThreatHost() + ThreatProperties.getThreatTokenURI(),
				HttpUtils.GET);
		client.addParam("refToken", token);
		HttpResult result = client.send();

		if (!result.isSuccess()) {
			throw new IOException("Couldn't get access token from Threat Feeds service : " + result);
		}
		// the response body carries the access token, so only the status is logged
		LOGGER.log(Level.FINE, "loginDetails status:{0}", result.getStatus());
		
		String content = result.getContent();
		return new JSONObject(content);
	}
	
	/**
	 * Only the details are cleared, but the null check in getThreatLoginDetails is enough to force
	 * a new fetch.
	 */
	public static synchronized void cleanThreatLoginDetails() {
		threatLoginDetails = null;
	}
	
	/**
	 * The caller's client must not have been sent yet; the header is added first, and fetching the
	 * token may run a login request before this one.
	 */
	public static HttpResult getAuthorizedThreatResponse(HttpClient client) throws JSONException, IOException {
		String accessToken = getThreatAccessToken();
		client.addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		return client.send();
	}
	
	private static String getThreatAccessToken() throws JSONException, IOException {
		return getThreatLoginDetails().get("oAuthAccessToken").toString();
	}
}
