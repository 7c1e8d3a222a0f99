/*
 * Looks up and manages threat analytics data, both through remote calls to the threat service and
 * through local lookups of URL reputation and categories. getThreatDataFor reduces a URL to its
 * host and MD5-hashes it. It then queries the MapDB content store, dropping leading labels until
 * it gets a hit or no dot is left. Category ID to name conversions accept several input forms and
 * all end in ThreatCategories. testAndSaveAPIKey tests the connection before it stores the token
 * and host, then resets properties and login details and starts the poll task.
 */
package com.me.dsp.casb.op.component.threat;

import com.manageengine.dsp.casb.component.config.aa.AppManager;
import com.manageengine.dsp.casb.constants.enumeration.ThreatAnlyticsEnum;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.me.dsp.casb.op.component.threat.data.db.ThreatCategories;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;
import com.me.dsp.casb.op.component.threat.properties.ThreatDC;
import com.me.dsp.casb.op.component.threat.properties.ThreatProperties;
import com.me.dsp.casb.op.component.threat.utils.ConnectionUtils;
import com.me.dsp.casb.op.component.threat.utils.HttpUtils;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatManagementAPI {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Posts GET_THREAT_ANALYTICS_POPUP_DATA to the configured host, with PARAMETERS only when
     * given. It returns null both on a non-success HTTP result and on a body that is not a JSON
     * object, so callers must handle null.
     */
    public static JSONObject getThreatAnalyticsPopupData(JSONObject parameters) throws JSONException, IOException {
        HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatProperties.getThreatHost() + ThreatProperties.getThreatDynamicURI(), HttpUtils.POST);
        client.addParam("OPERATION", "GET_THREAT_ANALYTICS_POPUP_DATA");
        if (parameters != null) {
            client.addParam("PARAMETERS", parameters.toString());
        }
        HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(client);
        if (!httpResult.isSuccess()) {
            return null;
        }
        try {
            return new JSONObject(httpResult.getContent());
        } catch (Exception e) {
            // Unparseable response content is treated as no data
        }
        return null;
    }


    /**
     * Works in two steps: it exchanges the refToken at the token URI for an oAuthAccessToken, then
     * sends TEST_CONNECTION with that token as a Zoho-oauthtoken header. A non-success result at
     * either step throws a bare Exception, and a reply without oAuthAccessToken makes
     * JSONObject.get throw JSONException.
     */
    public static void testThreatAnalyticsConnection(ThreatDC threatDC, String accessToken) throws Exception {
        LOGGER.log(Level.INFO, "testThreatAnalyticsConnection : Url : {0}{1}?refToken={2}", new Object[]{threatDC.domain(), ThreatProperties.getThreatTokenURI(), CasbCommonUtils.hideToSecure(accessToken)});
        HttpUtils.HttpClient client = new HttpUtils.HttpClient(threatDC.domain() + ThreatProperties.getThreatTokenURI(), HttpUtils.GET);
        client.addParam("refToken", accessToken);
        HttpUtils.HttpResult httpResult = client.send();
        if (!httpResult.isSuccess()) {
            LOGGER.log(Level.INFO, "Casb - testThreatAnalyticsConnection: refreshToken status:" + httpResult);
            throw new Exception();
        }
        String content = httpResult.getContent();
        String oAuthToken = new JSONObject(content).get("oAuthAccessToken").toString();
        client = new HttpUtils.HttpClient(threatDC.domain() + ThreatProperties.getThreatDynamicURI(), HttpUtils.POST);
        client.addHeader("Authorization", "Zoho-oauthtoken " + oAuthToken);
        client.addParam("OPERATION", "TEST_CONNECTION");
        httpResult = client.send();
        if (!httpResult.isSuccess()) {
            LOGGER.log(Level.INFO, "Casb - testThreatAnalyticsConnection: testConnection status:" + httpResult);
            throw new Exception();
        }
    }


    /**
     * Drops the first label and its dot, so "a.b.example.com" becomes "b.example.com". With no
     * dot, indexOf gives -1 and the whole string comes back unchanged.
     */
    private static String trimDomain(String domain) {
        int dotIndex = domain.indexOf(".");
        return domain.substring(dotIndex + 1);
    }

    private static String extractDomain(String url) {
        String domain = url;
        //Trim the scheme "http://" or "https://"
        String[] splitStr = domain.split("://");
        if (splitStr.length > 1) {
            domain = splitStr[1];
        }
        domain = domain.split("/")[0];//Trim anything after the domain First "/"
        domain = domain.split(":")[0];//Trim anything after the domain First ":" (port)
        return domain;
    }

    public static JSONObject getThreatDataFor(String url) {
        JSONObject threatData = new JSONObject();
        try {
            String nextDomain = extractDomain(url);
            do {
                String currentDomain = nextDomain;
                String urlHash = getURLHash(currentDomain);
                Integer reputation = getReputationForURLHash(urlHash);
                // A non-null reputation means the hash has an entry in the store. The first hit
                // fills threatData, and the now non-empty object ends the loop.
                if (reputation != null) {
                    JSONArray categories = getCategoryIDsForURLHash(urlHash);
                    threatData.put(ThreatAnlyticsEnum.URL_HASH.name(), urlHash);
                    threatData.put(ThreatAnlyticsEnum.ORIGINAL_URL.name(), url);
                    threatData.put(ThreatAnlyticsEnum.TRIMMED_URL.name(), currentDomain);
                    threatData.put(ThreatAnlyticsEnum.REPUTATION.name(), reputation);
                    // An empty category array gives the unknown category.
                    threatData.put(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name(), categories.isEmpty() ? AppManager.UNKNOWN_CATEGORY : categories.getInt(0));//First one on the list of Primary category
                    threatData.put(ThreatAnlyticsEnum.CATEGORIES.name(), CasbCommonUtils.convertJSONArrayToCommaString(categories));
                    threatData.put(ThreatAnlyticsEnum.IS_FOUND_DATA.name(), true);
                } else {
                    nextDomain = trimDomain(currentDomain);
                }
            } while (threatData.isEmpty() && nextDomain.contains("."));
            // In the fallback, the hash is taken over the full original URL rather than the host,
            // and IS_FOUND_DATA is false with unknown reputation and category.
            if (threatData.isEmpty()) {
                threatData.put(ThreatAnlyticsEnum.URL_HASH.name(), getURLHash(url));
                threatData.put(ThreatAnlyticsEnum.ORIGINAL_URL.name(), url);
                threatData.put(ThreatAnlyticsEnum.TRIMMED_URL.name(), url);
                threatData.put(ThreatAnlyticsEnum.REPUTATION.name(), AppManager.UNKNOWN_REPUTATION);
                threatData.put(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name(), AppManager.UNKNOWN_CATEGORY);
                threatData.put(ThreatAnlyticsEnum.CATEGORIES.name(), AppManager.UNKNOWN_CATEGORY.toString());
                threatData.put(ThreatAnlyticsEnum.IS_FOUND_DATA.name(), false);
            }
            return threatData;
        } catch (JSONException ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return threatData;
    }

    /**
     * MD5 over the platform default charset bytes, as 32 upper-case hex characters.
     * getThreatDataFor uses this as the key for both MapDB lookups.
     */
    public static String getURLHash(String url) {
        String urlHash = DigestUtils.md5Hex(url.getBytes());// MD5 Hash
        return urlHash.toUpperCase();// Convert to upper case
    }

    public static String getStringForCategoryID(String categoryID) throws JSONException {
        // Null or empty input maps to UNKNOWN_CATEGORY, while non-numeric text throws
        // NumberFormatException.
        Integer category = (categoryID != null && !(categoryID.isEmpty())) ? Integer.parseInt(categoryID) : AppManager.UNKNOWN_CATEGORY.intValue();
        return getStringForCategoryID(category);
    }

    /**
     * IDs whose lookup returns null are skipped, so the result can be shorter than the input and
     * positions need not line up.
     */
    public static JSONArray getCategoriesForCategoryIDs(JSONArray categoryIDArray) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int i = 0; i < categoryIDArray.length(); i++) {
            String category = getStringForCategoryID(categoryIDArray.get(i).toString());
            if(category!=null) {
                categories.put(category);
            }
        }
        return categories;
    }

    public static JSONArray getCategoriesForCategoryIDs(String[] categoryIDArray) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int i = 0; i < categoryIDArray.length; i++) {
            String category = getStringForCategoryID(categoryIDArray[i]);
            if(category!=null) {
                categories.put(category);
            }
        }
        return categories;
    }

    /**
     * isArray wins over isJSON. "3,7" is split on commas and each piece must be bare digits, while
     * "[3,7]" is parsed as a JSON array when only isJSON is set. With neither flag set, the result
     * is null.
     */
    public static JSONArray getCategoriesForCategoryIDs(String categoryIDs, boolean isJSON, boolean isArray) throws JSONException {
        if (isArray) {
            String[] categoryIDArray = categoryIDs.split(",");
            return getCategoriesForCategoryIDs(categoryIDArray);
        } else if (isJSON) {
            JSONArray categoryIDArray = new JSONArray(categoryIDs);
            return getCategoriesForCategoryIDs(categoryIDArray);
        }
        return null;
    }

    //Persisted
    public static String getStringForCategoryID(Integer categoryID) throws JSONException {
        return ThreatCategories.getStringForCategoryID(categoryID);
    }
    public static JSONArray getCategoriesForCategoryIDs(int[] categoryIDArray) throws JSONException {
        return ThreatCategories.getCategoriesForCategoryIDs(categoryIDArray);
    }

    //MapDB
    public static JSONArray getCategoryIDsForURLHash(String urlHash) {
        return MapDBThreatContent.getCategoryIDsForURLHash(urlHash);
    }
    /**
     * The store keeps reputation as text. Null means no entry, and text that is not a number
     * throws NumberFormatException.
     */
    public static Integer getReputationForURLHash(String urlHash) {
        String reputation = MapDBThreatContent.getReputationForURLHash(urlHash);
        return (reputation == null) ? null : Integer.valueOf(reputation);
    }

    /**
     * When the text that KEY_PREFIX_PATTERN finds is judged non-numeric by isNumeric, the first
     * three characters are cut off as a key prefix; otherwise the key is used whole. With no match
     * the prefix is null, and the outcome rests on how isNumeric treats null.
     */
    private static String trimAccessToken(String accessToken) {
        String trimmedAccessToken=accessToken;
        Matcher match = ThreatProperties.KEY_PREFIX_PATTERN.matcher(accessToken);
        String prefix= match.find() ? match.group(0) : null;
        if(!CasbCommonUtils.isNumeric(prefix)) {
            trimmedAccessToken = accessToken.substring(3);// Remove the key prefix
        }
        return trimmedAccessToken;
    }

    /**
     * The data centre is chosen from the raw key and the token from the trimmed key. Testing first
     * means a key that fails throws before anything is stored. After saving, properties are reset
     * and cached login details are cleared so later authorized calls use the new token, then
     * CasbThreatPollTask is run to pull feeds.
     */
    public static void testAndSaveAPIKey(String apiKey) throws Exception {
        ThreatDC threatDC = ThreatDC.getThreatHostDC(apiKey);
        String accessToken = trimAccessToken(apiKey);
        ThreatManagementAPI.testThreatAnalyticsConnection(threatDC, accessToken);
        ThreatUtils.setThreatAuthToken(accessToken);
        ThreatUtils.setThreatHost(threatDC.domain());
        ThreatProperties.resetProps();
        ConnectionUtils.cleanThreatLoginDetails();
        AdapterScheduleBase adapterSchedule = ImplSwitcher.getInstance(AdapterScheduleBase.class);
        adapterSchedule.doScheduledTask("CasbThreatPollTask");
    }

    /**
     * ThreatFeedPoll.poll treats an empty token as nothing to do. The stored host is left as it
     * is.
     */
    public static void resetAPIKey() throws Exception {
        ThreatUtils.setThreatAuthToken("");
        ConnectionUtils.cleanThreatLoginDetails();
    }

}
