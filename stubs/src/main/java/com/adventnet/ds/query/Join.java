// Stand-in for the host's query join: base and joined table, on column pairs and/or a criteria; 1 is a left join, 2 an inner join.
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1, INNER_JOIN = 2;
	final String base, joined;
	final String[] baseCols, joinedCols;
	final int type;
	Criteria criteria;

	public Join(String base, String joined, String[] baseCols, String[] joinedCols, int type) {
		this.base = base;
		this.joined = joined;
		this.baseCols = baseCols;
		this.joinedCols = joinedCols;
		this.type = type;
	}

	public Join(String base, String joined, Criteria criteria, int type) {
		this(base, joined, new String[0], new String[0], type);
		this.criteria = criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
