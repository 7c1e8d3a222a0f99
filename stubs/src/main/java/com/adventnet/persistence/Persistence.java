// Stand-in for the host's persistence service: reads tables and select queries into DataObjects and writes their added, changed and deleted rows, over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Persistence {
	private static final Persistence INSTANCE = new Persistence();

	public static Persistence getInstance() {
		return INSTANCE;
	}

	/** Rows of the table matching the criteria; its columns are read as the same-named columns of this table. */
	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** Rows equal to the row's set values; all rows for null. */
	public DataObject get(String table, Row row) throws DataAccessException {
		Criteria c = null;
		for (int i = 0; row != null && i < row.vals.length; i++) {
			if (row.vals[i] != null) {
				Criteria e = new Criteria(Column.getColumn(table, row.td.cols.get(i)), row.vals[i], 0);
				c = c == null ? e : c.and(e);
			}
		}
		return get(table, c);
	}

	/** Rows per table of the query, one per distinct primary key (or distinct values when it isn't selected), skipping empty outer-join sides. */
	public DataObject get(SelectQuery query) throws DataAccessException {
		DataObject d = new DataObject();
		List<Object> params = new ArrayList<>();
		List<Object[]> out = new ArrayList<>();
		Set<List<Object>> seen = new HashSet<>();
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			String sql = ((SelectQueryImpl) query).toSQL(params, out);
			try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<TableDefinition, Row> rows = new IdentityHashMap<>();
					for (int i = 0; i < out.size(); i++) {
						Object[] m = out.get(i);
						if (m != null && (int) m[1] >= 0) {
							TableDefinition td = (TableDefinition) m[0];
							rows.computeIfAbsent(td, k -> new Row(td.name, td)).vals[(int) m[1]] = rs.getObject(i + 1);
						}
					}
					for (Row r : rows.values()) {
						List<Object> key = new ArrayList<>(List.of(r.table.toUpperCase()));
						boolean byPk = r.td.pk.contains(true);
						for (int i = 0; i < r.vals.length; i++) {
							byPk &= !r.td.pk.get(i) || r.vals[i] != null;
						}
						for (int i = 0; i < r.vals.length; i++) {
							if (r.td.pk.get(i) || !byPk) {
								key.add(r.vals[i]);
							}
						}
						if (Arrays.stream(r.vals).anyMatch(Objects::nonNull) && seen.add(key)) {
							r.stored();
							d.list(r.table).add(r);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		return d;
	}

	public DataObject add(DataObject d) throws DataAccessException {
		return update(d);
	}

	/** Deletes the deleted rows, inserts the added ones (generated values are read back) and updates the changed columns of the others. */
	public DataObject update(DataObject d) throws DataAccessException {
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			for (Row r : d.deleted) {
				List<Object> params = new ArrayList<>();
				run(c, "DELETE FROM " + r.table + key(r, params), params);
			}
			d.deleted.clear();
			for (List<Row> rows : d.tables.values()) {
				for (Row r : rows) {
					List<Object> params = new ArrayList<>();
					List<String> cols = new ArrayList<>();
					if (d.added.contains(r) || r.orig == null) {
						for (int i = 0; i < r.vals.length; i++) {
							if (r.vals[i] != null) {
								cols.add(r.td.cols.get(i));
								params.add(r.vals[i]);
							}
						}
						String sql = "INSERT INTO " + r.table + (cols.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)");
						try (PreparedStatement ps = RelationalAPI.prepare(c, sql + " RETURNING *", params); ResultSet rs = ps.executeQuery()) {
							rs.next();
							for (int i = 0; i < r.vals.length; i++) {
								r.vals[i] = rs.getObject(i + 1);
							}
						}
					} else if (!r.changed.isEmpty()) {
						r.changed.stream().forEach(i -> {
							cols.add(r.td.cols.get(i) + " = ?");
							params.add(r.vals[i]);
						});
						run(c, "UPDATE " + r.table + " SET " + String.join(", ", cols) + key(r, params), params);
					}
					r.stored();
				}
			}
			d.added.clear();
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		return d;
	}

	/** WHERE clause on the row's stored primary key (or all its stored values when the table has none). */
	private static String key(Row r, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.vals.length; i++) {
			if (r.td.pk.get(i) || !r.td.pk.contains(true)) {
				sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(r.td.cols.get(i)).append(" IS NOT DISTINCT FROM ?");
				params.add(r.orig[i]);
			}
		}
		return sb.toString();
	}

	private static int run(Connection c, String sql, List<Object> params) throws Exception {
		try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			return run(c, ((UpdateQueryImpl) query).toSQL(params), params);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/** Deletes the rows of the table the criteria's first column names. */
	public int delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			return run(c, "DELETE FROM " + criteria.firstColumn().getTableAlias() + " WHERE " + criteria.toSQL(params, false), params);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
}
