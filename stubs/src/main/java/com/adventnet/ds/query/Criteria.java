// Stand-in for the host's query criteria: a comparison tree that renders to SQL with values as parameters, or is evaluated on a Row in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria implements QueryConstants {
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left, right;
	private String op;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator);
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String op, Criteria right) {
		this.left = left;
		this.op = op;
		this.right = right;
	}

	public Criteria and(Criteria c) {
		return c == null ? this : new Criteria(this, " AND ", c);
	}

	public Criteria or(Criteria c) {
		return c == null ? this : new Criteria(this, " OR ", c);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	/** The first column named, whose table a table-less delete acts on. */
	public Column firstColumn() {
		return left == null ? column : left.firstColumn();
	}

	private static Object[] values(Object v) {
		return v instanceof Collection ? ((Collection<?>) v).toArray() : v instanceof Object[] ? (Object[]) v : new Object[]{v};
	}

	public String toSQL(List<Object> params, boolean qualify) {
		if (left != null) {
			return "(" + left.toSQL(params, qualify) + op + right.toSQL(params, qualify) + ")";
		}
		String ref = column.sql(qualify);
		if (value instanceof Column) {
			return ref + (comparator == NOT_EQUAL ? " <> " : " = ") + ((Column) value).sql(qualify);
		}
		switch (comparator) {
			case EQUAL:
			case NOT_EQUAL:
				if (value == null) {
					return ref + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
				}
				params.add(value);
				return ref + (comparator == EQUAL ? " = ?" : " <> ?");
			case IN:
				Object[] vs = values(value);
				params.addAll(Arrays.asList(vs));
				return vs.length == 0 ? "FALSE" : ref + " IN (" + "?, ".repeat(vs.length - 1) + "?)";
			case BETWEEN:
				params.addAll(Arrays.asList(values(value)));
				return ref + " BETWEEN ? AND ?";
			case CONTAINS:
			case CONTAINS_IGNORE_CASE:
				params.add("%" + String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
				return "CAST(" + ref + " AS TEXT)" + (comparator == CONTAINS && caseSensitive ? " LIKE ?" : " ILIKE ?");
			default:
				params.add(value);
				return ref + new String[]{"", "", "", "", " >= ?", " > ?", " <= ?", " < ?"}[comparator];
		}
	}

	public boolean matches(Row row) {
		if (left != null) {
			return op.equals(" AND ") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object a = row.get(column.name), b = value instanceof Column ? row.get(((Column) value).name) : value;
		if (comparator == EQUAL || comparator == NOT_EQUAL) {
			boolean eq = a == null || b == null ? a == b : compare(a, b) == 0;
			return eq == (comparator == EQUAL);
		}
		if (a == null) {
			return false;
		}
		switch (comparator) {
			case IN:
				return Arrays.stream(values(b)).anyMatch(v -> v != null && compare(a, v) == 0);
			case BETWEEN:
				Object[] r = values(b);
				return compare(a, r[0]) >= 0 && compare(a, r[1]) <= 0;
			case CONTAINS:
			case CONTAINS_IGNORE_CASE:
				boolean cs = comparator == CONTAINS && caseSensitive;
				return (cs ? a.toString() : a.toString().toLowerCase()).contains(cs ? String.valueOf(b) : String.valueOf(b).toLowerCase());
			default:
				int c = compare(a, b);
				return comparator == GREATER_EQUAL ? c >= 0 : comparator == GREATER_THAN ? c > 0 : comparator == LESS_EQUAL ? c <= 0 : c < 0;
		}
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				// not both numbers: compared as text
			}
		}
		return a.toString().compareTo(b.toString());
	}
}
