// Stand-in for the host's threat constants: threat store and feed temp folders under casb.home (created when asked for) and the feed charset.
package com.manageengine.dsp.casb.constants.threat;

import com.manageengine.dsp.casb.constants.CasbPath;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ThreatConstants {
    public static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;

    public static String getThreatStorePath() {
        new File(CasbPath.home + "threat").mkdirs();
        return CasbPath.home + "threat" + File.separator + "threatstore.db";
    }

    public static String getThreatStoreBackupFilePath() {
        return getThreatStorePath() + ".bak";
    }

    public static File getThreatFeedsTempDirectory() {
        File temp = new File(CasbPath.home + "threat" + File.separator + "temp");
        temp.mkdirs();
        return temp;
    }
}
