// Stand-in for the host's threat feed file types: full or delta update files.
package com.manageengine.dsp.casb.constants.threat;

public enum ThreatFileType {
    FULL, DELTA
}
