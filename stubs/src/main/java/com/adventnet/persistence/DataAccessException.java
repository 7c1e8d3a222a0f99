// Stand-in for the host's persistence error: wraps the database error.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
