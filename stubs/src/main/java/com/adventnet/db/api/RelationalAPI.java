// Stand-in for the host's relational API: JDBC connections to PostgreSQL (casb.db.* properties) and SelectQuery execution as a DataSet.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", System.getProperty("casb.db.user", "casb"));
		p.setProperty("password", System.getProperty("casb.db.password", "casb"));
		// strings are sent untyped, so the server reads them as the column's type
		p.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection(System.getProperty("casb.db.url", "jdbc:postgresql://localhost:5432/casb"), p);
	}

	public DataSet executeQuery(Query query, Connection connection) throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql = ((SelectQueryImpl) query).toSQL(params, new ArrayList<>());
		return new DataSet(prepare(connection, sql, params));
	}

	public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			ps.setObject(i + 1, v == null || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date ? v : v.toString());
		}
		return ps;
	}
}
