// Stand-in for the host's SQL generator: writes DDL from a TableDefinition.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.TableDefinition;

public interface SQLGenerator {
	String getSQLForCreateTable(TableDefinition td);
}
