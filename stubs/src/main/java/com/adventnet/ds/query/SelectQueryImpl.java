// Stand-in for the host's select query: renders SELECT ... FROM ... JOIN ... WHERE/GROUP BY/ORDER BY/LIMIT with values as parameters; "*" expands to catalog columns.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<SortColumn> sorts = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;
	private GroupByClause groupBy;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		this.columns.addAll(columns);
	}

	@Override
	public void addSortColumn(SortColumn sort) {
		sorts.add(sort);
	}

	@Override
	public void addSortColumn(SortColumn sort, int index) {
		sorts.add(Math.min(index, sorts.size()), sort);
	}

	@Override
	public void addSortColumns(List<SortColumn> sorts) {
		this.sorts.addAll(sorts);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setGroupByClause(GroupByClause groupBy) {
		this.groupBy = groupBy;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	private static TableDefinition def(Map<String, TableDefinition> defs, String t) throws SQLException {
		if (!defs.containsKey(t.toUpperCase())) {
			defs.put(t.toUpperCase(), MetaDataUtil.getTableDefinitionByName(t));
		}
		return defs.get(t.toUpperCase());
	}

	/** The SQL; out gets, per selected item, {TableDefinition, column index} or null for a computed one. */
	public String toSQL(List<Object> params, List<Object[]> out) throws SQLException {
		boolean q = !joins.isEmpty();
		List<String> tables = new ArrayList<>(List.of(table.name));
		joins.forEach(j -> tables.add(j.joined));
		Map<String, TableDefinition> defs = new HashMap<>();
		StringBuilder sb = new StringBuilder("SELECT ");
		for (Column c : columns) {
			if ("*".equals(c.name) && !c.count) {
				for (String t : tables) {
					if (c.table == null || c.table.equalsIgnoreCase(t)) {
						TableDefinition td = def(defs, t);
						if (td == null) {
							throw new SQLException("unknown table " + t);
						}
						for (int i = 0; i < td.cols.size(); i++) {
							sb.append(out.isEmpty() ? "" : ", ").append(q ? t + "." : "").append(td.cols.get(i));
							out.add(new Object[]{td, i});
						}
					}
				}
				continue;
			}
			sb.append(out.isEmpty() ? "" : ", ").append(c.sql(q));
			TableDefinition td = c.count ? null : def(defs, c.table == null ? table.name : c.table);
			out.add(td == null ? null : new Object[]{td, td.index(c.name)});
		}
		sb.append(" FROM ").append(table.name);
		for (Join j : joins) {
			sb.append(j.type == Join.INNER_JOIN ? " JOIN " : " LEFT JOIN ").append(j.joined).append(" ON ");
			String sep = "";
			for (int i = 0; i < j.baseCols.length; i++) {
				sb.append(sep).append(j.base).append('.').append(j.baseCols[i]).append(" = ").append(j.joined).append('.').append(j.joinedCols[i]);
				sep = " AND ";
			}
			if (j.criteria != null) {
				sb.append(sep).append(j.criteria.toSQL(params, true));
			}
		}
		if (criteria != null) {
			sb.append(" WHERE ").append(criteria.toSQL(params, q));
		}
		if (groupBy != null) {
			sb.append(" GROUP BY ");
			groupBy.columns.forEach(c -> sb.append(c == groupBy.columns.get(0) ? "" : ", ").append(c.sql(q)));
		}
		for (int i = 0; i < sorts.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ").append(sorts.get(i).column.sql(q)).append(sorts.get(i).ascending ? "" : " DESC");
		}
		if (range != null && range.count > 0) {
			sb.append(" LIMIT ").append(range.count).append(" OFFSET ").append(Math.max(range.start - 1, 0));
		}
		return sb.toString();
	}
}
