// Stand-in for the host's certificate authority work: writes the CA keystore file under casb.home and gives the CA certificate details.
package com.manageengine.dsp.casb.component.config.ca;

import com.manageengine.dsp.casb.component.common.CasbSecureParams;
import com.manageengine.dsp.casb.constants.CasbPath;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CertManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    private static File keystoreFile(JSONObject caJson) {
        return new File(CasbPath.home + "ca", caJson.getString("CA_NAME") + ".keystore");
    }

    public void createCertKeystore(JSONObject caJson) throws Exception {
        File file = keystoreFile(caJson);
        file.getParentFile().mkdirs();
        char[] password = CasbSecureParams.getDSPKey().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, password);
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
        LOGGER.info("CertManager - createCertKeystore - " + file);
    }

    public JSONObject createCACert(JSONObject caJson) {
        JSONObject cert = new JSONObject(caJson.toMap());
        cert.put("CA_EXPIRY_DATE", System.currentTimeMillis() + caJson.getLong("CA_VALIDITY_DAYS") * 86400000L);
        cert.put("CA_KEYSTORE_PATH", keystoreFile(caJson).getPath());
        return cert;
    }
}
