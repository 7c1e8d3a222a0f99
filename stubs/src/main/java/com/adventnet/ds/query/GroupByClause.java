// Stand-in for the host's GROUP BY clause: the grouped columns.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {
	final List<Column> columns;

	public GroupByClause(List<Column> columns) {
		this.columns = columns;
	}
}
