// Stand-in for the host's query result cursor: reads a ResultSet by position; close() closes its statement.
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {
	private final PreparedStatement ps;
	private final ResultSet rs;

	public DataSet(PreparedStatement ps) throws SQLException {
		this.ps = ps;
		this.rs = ps.executeQuery();
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public String getAsString(int index) throws SQLException {
		return rs.getString(index);
	}

	public Long getAsLong(int index) throws SQLException {
		Object v = rs.getObject(index);
		return v == null ? null : Long.valueOf(v.toString());
	}

	public void close() throws SQLException {
		ps.close();
	}
}
