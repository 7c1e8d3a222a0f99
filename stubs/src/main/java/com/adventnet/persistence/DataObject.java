// Stand-in for the host's data object: rows per table, with added/changed/deleted rows tracked for Persistence; criteria evaluated in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps rows in lists keyed by upper-cased table name and matches them by identity. A row added
 * and then deleted before a write is simply dropped, while a deleted stored row is queued for
 * Persistence. Reads copy the list, so callers may add or delete rows while iterating, and clone
 * copies the lists but shares the Row objects.
 */
public class DataObject implements Cloneable {
	Map<String, List<Row>> tables = new LinkedHashMap<>();
	Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
	List<Row> deleted = new ArrayList<>();

	List<Row> list(String table) {
		return tables.computeIfAbsent(table.toUpperCase(), k -> new ArrayList<>());
	}

	private boolean has(Row row) {
		return list(row.table).stream().anyMatch(r -> r == row);
	}

	public void addRow(Row row) {
		list(row.table).add(row);
		added.add(row);
	}

	/** A changed row is written by Persistence.update; one not held yet is held. */
	public void updateRow(Row row) {
		if (!has(row)) {
			list(row.table).add(row);
		}
	}

	public void deleteRow(Row row) {
		if (list(row.table).removeIf(r -> r == row) && !added.remove(row)) {
			deleted.add(row);
		}
	}

	public List<String> getTableNames() {
		return new ArrayList<>(tables.keySet());
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public int size(String table) {
		return list(table).size();
	}

	public Stream<Row> getRowsAsStream(String table) {
		return new ArrayList<>(list(table)).stream();
	}

	public Stream<Row> getRowsAsStream(String table, Criteria criteria) {
		return getRowsAsStream(table).filter(r -> criteria == null || criteria.matches(r));
	}

	public Iterator<Row> getRows(String table) {
		return getRowsAsStream(table).iterator();
	}

	public Iterator<Row> getRows(String table, Criteria criteria) {
		return getRowsAsStream(table, criteria).iterator();
	}

	public Row getRow(String table) {
		return getRow(table, null);
	}

	public Row getRow(String table, Criteria criteria) {
		return getRowsAsStream(table, criteria).findFirst().orElse(null);
	}

	public Row getFirstRow(String table) {
		return getRow(table);
	}

	public Object getValue(String table, String column, Criteria criteria) {
		Row row = getRow(table, criteria);
		return row == null ? null : row.get(column);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sortRows(String table, SortColumn[] sorts) {
		Comparator<Row> cmp = (a, b) -> 0;
		for (SortColumn s : sorts) {
			Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(s.getColumn().getColumnName()), Comparator.nullsFirst(Comparator.naturalOrder()));
			cmp = cmp.thenComparing(s.isAscending() ? c : c.reversed());
		}
		list(table).sort(cmp);
	}

	@Override
	public Object clone() {
		DataObject d = new DataObject();
		tables.forEach((t, rows) -> d.tables.put(t, new ArrayList<>(rows)));
		d.added.addAll(added);
		d.deleted.addAll(deleted);
		return d;
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}
