// Stand-in for the host's query column: a table's column ("*" for all), optionally counted; renders itself into SQL.
package com.adventnet.ds.query;

public class Column {
	final String table, name;
	boolean count;

	public Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public static Column getColumn(String table, String name) {
		return new Column(table, name);
	}

	public Column count() {
		Column c = new Column(table, name);
		c.count = true;
		return c;
	}

	public String getTableAlias() {
		return table;
	}

	public String getColumnName() {
		return name;
	}

	String sql(boolean qualify) {
		String ref = "*".equals(name) ? "*" : (qualify && table != null ? table + "." : "") + name;
		return count ? "COUNT(" + ref + ")" : ref;
	}
}
