// Stand-in for the host's CASB folder names: every folder the module writes, under system property casb.home.
package com.manageengine.dsp.casb.constants;

import java.io.File;

public class CasbPath {
    public static final String home = new File(System.getProperty("casb.home", "casb-home")).getAbsolutePath() + File.separator;
    public static final String rawData = home + "events" + File.separator + "raw";
    public static final String casbProcessed = home + "events" + File.separator + "processed";
    public static final String casbErrDumpProcessedData = home + "events" + File.separator + "error";
    public static final String invalidData = home + "events" + File.separator + "invalidData";
    public static final String invalidRequest = home + "events" + File.separator + "invalidRequest";
    public static final String agentDownloadFolder = home + "agent" + File.separator;
    public static final String pc = home + "policy" + File.separator;
    public static final String pc_name = "policy.xml";
    public static final String conf = home + "conf" + File.separator;
}
