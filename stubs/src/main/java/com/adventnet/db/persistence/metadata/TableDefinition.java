// Stand-in for the host's table metadata: one table's columns (catalog order), types, defaults and primary key, read by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
	public final String name;
	public final ArrayList<String> cols = new ArrayList<>();
	public final List<String> types = new ArrayList<>(), formats = new ArrayList<>(), defaults = new ArrayList<>();
	public final List<Boolean> notNull = new ArrayList<>(), pk = new ArrayList<>();

	public TableDefinition(String name) {
		this.name = name;
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(cols);
	}

	public int index(String col) {
		return col == null ? -1 : cols.indexOf(col.toUpperCase());
	}

	public int serialIndex() {
		for (int i = 0; i < cols.size(); i++) {
			if (defaults.get(i) != null && defaults.get(i).startsWith("nextval(")) {
				return i;
			}
		}
		return -1;
	}
}
