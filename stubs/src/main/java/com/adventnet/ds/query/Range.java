// Stand-in for the host's query range: rows from a 1-based start index, at most count of them.
package com.adventnet.ds.query;

public class Range {
	final int start, count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}
}
