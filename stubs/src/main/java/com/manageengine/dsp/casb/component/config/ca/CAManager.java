// Stand-in for the host's CA manager: defaults for a new CA, its rows in DspWgCACertList and the CAs about to expire.
package com.manageengine.dsp.casb.component.config.ca;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class CAManager {
    private static final CAManager INSTANCE = new CAManager();

    public static CAManager getInstance() {
        return INSTANCE;
    }

    public JSONObject getDefaultValuesForNewCA(String caName) {
        return new JSONObject().put("CA_NAME", caName).put("CA_KEYSIZE", 2048).put("CA_SIGNATURE_ALGO_OBJ", "SHA256withRSA").put("CA_VALIDITY_DAYS", 3650);
    }

    public static boolean isDupCaName(JSONObject caJson) throws Exception {
        return !DBUtils.getPersistence().get("DspWgCACertList", new Criteria(Column.getColumn("DspWgCACertList", "CA_NAME"), caJson.getString("CA_NAME"), 0)).isEmpty();
    }

    public static Long addCAEntryinDB(JSONObject caCertJson) throws Exception {
        Row row = new Row("DspWgCACertList");
        for (String col : new String[]{"CA_NAME", "CA_KEYSIZE", "CA_SIGNATURE_ALGO_OBJ", "CA_EXPIRY_DATE", "CA_KEYSTORE_PATH"}) {
            row.set(col, caCertJson.opt(col));
        }
        DataObject dObj = new WritableDataObject();
        dObj.addRow(row);
        dObj = DBUtils.getPersistence().add(dObj);
        return ((Number) dObj.getFirstRow("DspWgCACertList").get("CA_ID")).longValue();
    }

    /** CAs whose expiry (ms) falls within the next 30 days, each with CA_NAME and the aliases of the gateways mapped to it (AGENT_LIST). */
    public static List<Map<String, Object>> getCertsAboutToExpire() throws Exception {
        long limit = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        List<Map<String, Object>> certs = new ArrayList<>();
        DataObject dObj = DBUtils.getPersistence().get("DspWgCACertList", new Criteria(Column.getColumn("DspWgCACertList", "CA_EXPIRY_DATE"), limit, 6));
        for (Iterator<Row> it = dObj.getRows("DspWgCACertList"); it.hasNext(); ) {
            Row row = it.next();
            Map<String, Object> cert = new HashMap<>();
            cert.put("CA_NAME", row.get("CA_NAME"));
            cert.put("AGENT_LIST", WebGatewayUtil.getAgentList(row.getLong("CA_ID")));
            certs.add(cert);
        }
        return certs;
    }
}
