// Stand-in for the host's client certificate manager: the issuer of a client certificate when the client keystore (DspWgCKCertList) holds it, else null.
package com.manageengine.dsp.casb.component.config.cc;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class CCManager {
    private static final CCManager INSTANCE = new CCManager();

    public static CCManager getInstance() {
        return INSTANCE;
    }

    public String getIssuerOfClientCertificate(String alias) throws Exception {
        String sql = "SELECT k.CERT_NAME FROM DspWgClientCertList c JOIN DspWgCKCertList k ON k.CERT_NAME = c.ISSUER AND NOT COALESCE(k.IS_DELETED, FALSE) WHERE c.ALIAS = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(con, sql, List.of(alias)); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
