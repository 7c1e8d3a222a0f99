// Stand-in for the host's client keystore manager: keystore file under casb.home, default entry in DspWgCKCertList.
package com.manageengine.dsp.casb.component.config.ck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.casb.component.common.CasbSecureParams;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

public class CKManager {
    private static final File KS_FILE = new File(CasbPath.conf, "client.keystore");

    public static boolean isCkKsAvailableInFS() {
        return KS_FILE.exists();
    }

    public static synchronized void saveDefaultCkKsToFSAndDB() throws Exception {
        char[] password = CasbSecureParams.getDSPKey().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, password);
        KS_FILE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(KS_FILE)) {
            keyStore.store(out, password);
        }
        DataObject dObj = DBUtils.getPersistence().get("DspWgCKCertList", new Criteria(Column.getColumn("DspWgCKCertList", "IS_DEFAULT"), true, 0));
        if (dObj.isEmpty()) {
            long now = System.currentTimeMillis();
            Row row = new Row("DspWgCKCertList");
            row.set("ALIAS", "default");
            row.set("CERT_NAME", "Default client keystore");
            row.set("CERT_SERIAL_NUM", Long.toHexString(now));
            row.set("BEGINS_ON_M1", now);
            row.set("EXPIRES_ON_M1", now + 3650L * 86400000L);
            row.set("IS_DEFAULT", true);
            DataObject addDO = new WritableDataObject();
            addDO.addRow(row);
            DBUtils.getPersistence().add(addDO);
        }
    }

    public static KeyStore getCkKsFromFS() throws Exception {
        if (!isCkKsAvailableInFS()) {
            saveDefaultCkKsToFSAndDB();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KS_FILE)) {
            keyStore.load(in, CasbSecureParams.getDSPKey().toCharArray());
        }
        return keyStore;
    }
}
