// Stand-in for the host's update query: column values to set on the rows a criteria selects.
package com.adventnet.ds.query;

public interface UpdateQuery extends Query {
	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);
}
