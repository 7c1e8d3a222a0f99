// Stand-in for the host's query type: any query the relational API runs.
package com.adventnet.ds.query;

public interface Query {
}
