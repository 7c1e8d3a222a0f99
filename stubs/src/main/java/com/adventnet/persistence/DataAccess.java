// Stand-in for the host's data access helper: gives a new row its generated key from the column's sequence.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DataAccess {
	public static void generateValues(Row row) throws DataAccessException {
		int s = row.td.serialIndex();
		if (s < 0 || row.vals[s] != null) {
			return;
		}
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
			ps.setString(1, row.table);
			ps.setString(2, row.td.cols.get(s).toLowerCase());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				row.set(row.td.cols.get(s), rs.getLong(1));
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
}
