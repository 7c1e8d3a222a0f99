// Stand-in for the host's select query: the building calls the module makes.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void addSortColumn(SortColumn sort);

	void addSortColumn(SortColumn sort, int index);

	void addSortColumns(List<SortColumn> sorts);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	void setGroupByClause(GroupByClause groupBy);

	void setRange(Range range);
}
