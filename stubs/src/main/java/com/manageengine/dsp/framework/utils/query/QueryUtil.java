// Stand-in for the host's query helpers: runs SQL on the host database and loads processed files with COPY.
package com.manageengine.dsp.framework.utils.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;

public class QueryUtil {

	private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

	public static ResultSet executeQuery(String description, Statement statement, String sql) throws Exception {
		LOGGER.log(Level.FINE, "{0}: {1}", new Object[]{description, sql});
		return statement.executeQuery(sql);
	}

	public static int executeUpdate(String description, Statement statement, String sql) throws Exception {
		LOGGER.log(Level.FINE, "{0}: {1}", new Object[]{description, sql});
		return statement.executeUpdate(sql);
	}

	public static Integer getRowsCount(String sql) {
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot count rows: " + sql, e);
			return 0;
		}
	}

	/** The first value of the query's first row (its count column), 0 when there is no row. */
	public static int getCount(SelectQuery query) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, c);
			return ds.next() ? ds.getAsLong(1).intValue() : 0;
		}
	}

	/** Loads a file of tab-separated rows (PostgreSQL COPY text format) into the table; returns the rows loaded. */
	public static Integer copyDataToDB(String tableName, String columns, String filePath) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); Reader in = Files.newBufferedReader(Path.of(filePath))) {
			return (int) c.unwrap(PGConnection.class).getCopyAPI().copyIn("COPY " + tableName + " (" + columns + ") FROM STDIN", in);
		}
	}
}
