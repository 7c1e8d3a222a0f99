// Stand-in for the host's secure params: the DSP key, kept in a file under casb.home and created once.
package com.manageengine.dsp.casb.component.common;

import com.manageengine.dsp.casb.constants.CasbPath;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;

public class CasbSecureParams {
    public static synchronized String getDSPKey() throws Exception {
        Path keyFile = Paths.get(CasbPath.conf, "dsp.key");
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, HexFormat.of().formatHex(key).getBytes(StandardCharsets.UTF_8));
        }
        return new String(Files.readAllBytes(keyFile), StandardCharsets.UTF_8).trim();
    }
}
