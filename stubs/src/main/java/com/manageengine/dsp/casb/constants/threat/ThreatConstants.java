// Stand-in for the host's threat constants: threat store paths under casb.home and the feed charset.
package com.manageengine.dsp.casb.constants.threat;

import com.manageengine.dsp.casb.constants.CasbPath;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ThreatConstants {
    public static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;

    public static String getThreatStorePath() {
        return CasbPath.home + "threat" + File.separator + "threatstore.db";
    }

    public static String getThreatStoreBackupFilePath() {
        return getThreatStorePath() + ".bak";
    }

    public static File getThreatFeedsTempDirectory() {
        return new File(CasbPath.home + "threat" + File.separator + "temp");
    }
}
