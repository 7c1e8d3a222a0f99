// Stand-in for the host's threat lookup result keys: names of the fields of a URL's threat data.
package com.manageengine.dsp.casb.constants.enumeration;

public enum ThreatAnlyticsEnum {
    URL_HASH, ORIGINAL_URL, TRIMMED_URL, REPUTATION, PRIMARY_CATEGORY, CATEGORIES, IS_FOUND_DATA
}
