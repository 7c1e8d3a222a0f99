// Stand-in for the host's technician action codes: create, update and delete, each with a failure code.
package com.manageengine.fileauditplus.constants;

public class TechnicianActionsConstants {
	public static final Long CREATE = 1L, CREATE_FAIL = 2L, UPDATE = 3L, UPDATE_FAIL = 4L, DELETE = 5L, DELETE_FAIL = 6L;
}
