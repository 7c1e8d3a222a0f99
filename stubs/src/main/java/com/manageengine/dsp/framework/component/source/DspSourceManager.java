// Stand-in for the host's source manager: a configured domain source (DspSources row with its DspDomainSource row and DspCredentials).
package com.manageengine.dsp.framework.component.source;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.dsp.framework.objects.source.DomainSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class DspSourceManager {

	private static final DspSourceManager INSTANCE = new DspSourceManager();

	public static DspSourceManager getInstance() {
		return INSTANCE;
	}

	public Object getSource(Long sourceId) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = RelationalAPI.prepare(c, "SELECT d.DOMAIN_NAME, d.IS_AUTHENTICATION_REQUIRED, cr.USER_NAME, cr.PASSWORD FROM DspSources s JOIN DspDomainSource d ON d.SOURCE_ID = s.SOURCE_ID"
						+ " LEFT JOIN DspCredentials cr ON cr.SOURCE_ID = s.SOURCE_ID WHERE s.SOURCE_ID = ?", List.of(sourceId));
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				throw new IllegalArgumentException("no domain source " + sourceId);
			}
			return new DomainSource(rs.getString(1), rs.getBoolean(2), rs.getString(3), rs.getString(4));
		}
	}
}
