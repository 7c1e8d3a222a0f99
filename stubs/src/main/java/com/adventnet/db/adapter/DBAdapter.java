// Stand-in for the host's database adapter: holds the SQL generator chosen for the database server.
package com.adventnet.db.adapter;

public class DBAdapter {
	private SQLGenerator generator;

	public SQLGenerator getSQLGenerator() {
		return generator;
	}

	public void setSQLGenerator(SQLGenerator generator) {
		this.generator = generator;
	}
}
