/*
 * Maps an access token's prefix to a data center constant that holds its feed domain, with US as
 * the fallback.
 */
package com.me.dsp.casb.op.component.threat.properties;

import com.manageengine.dsp.casb.utils.CasbCommonUtils;

import java.util.regex.Matcher;

public enum ThreatDC {
    US("https://feeds.provider.example"), EU("https://feeds-eu.provider.example"), AU("https://feeds-au.provider.example"), CA("https://feeds-ca.provider.example"),
    IN("https://feeds-in.provider.example"), JP("https://feeds-jp.provider.example");

    String domain;

    ThreatDC(String domain) {
        this.domain = domain;
    }

    public String domain() { return domain; }

    public static ThreatDC getThreatHostDC(String accessToken){

        // The pattern's first match is the text before the first dot, so token eu.x9 gives prefix
        // eu and then EU. A numeric prefix such as 1000 falls back to US, and a prefix that names
        // no constant makes valueOf throw IllegalArgumentException.
        Matcher match = ThreatProperties.KEY_PREFIX_PATTERN.matcher(accessToken);
        String prefix = match.find() ? match.group(0) : null;

        if(!CasbCommonUtils.isNumeric(prefix)) { //token prefix names the data center
            return ThreatDC.valueOf(prefix.toUpperCase());
        }
        return US; //US as default data center
    }
}
