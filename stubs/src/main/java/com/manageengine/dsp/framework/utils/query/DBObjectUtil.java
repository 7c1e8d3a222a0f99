// Stand-in for the host's UVH registry: the generated key of a seeded row, read from table UVHValues by its pattern.
package com.manageengine.dsp.framework.utils.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBObjectUtil {

	public static Long getUVHValues(String tableName, String pattern) {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT GEN_VALUE FROM UVHValues WHERE PATTERN = ?")) {
			ps.setString(1, pattern);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read UVH value " + pattern, e);
		}
	}
}
