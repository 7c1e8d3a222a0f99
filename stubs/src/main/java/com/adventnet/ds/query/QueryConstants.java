// Stand-in for the host's query constants: the comparators the module uses, by the numbers it writes.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0, NOT_EQUAL = 1, GREATER_EQUAL = 4, GREATER_THAN = 5, LESS_EQUAL = 6, LESS_THAN = 7, IN = 8,
			CONTAINS = 12, BETWEEN = 14, CONTAINS_IGNORE_CASE = 22;
}
