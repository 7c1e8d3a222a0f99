// Stand-in for the host's sort column: a column (or counted column) and its direction.
package com.adventnet.ds.query;

public class SortColumn {
	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String table, String column, boolean ascending) {
		this(new Column(table, column), ascending);
	}

	public Column getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}
}
