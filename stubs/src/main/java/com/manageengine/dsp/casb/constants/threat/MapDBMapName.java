// Stand-in for the host's threat store map names: the MapDB trees of URL hash data.
package com.manageengine.dsp.casb.constants.threat;

public enum MapDBMapName {
    URLHASH_REPUTATION, URLHASH_CATEGORY_IDS
}
