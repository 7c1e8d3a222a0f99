// Stand-in for the host's internal audit trail: logs each technician action it is given.
package com.manageengine.fileauditplus.objects.internalauditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InternalAuditing {
	public static final Long SEVERITY_ATTENTION = 1L, SEVERITY_TROUBLE = 2L;
	private static final Logger LOGGER = Logger.getLogger(InternalAuditing.class.getName());
	private static final InternalAuditing INSTANCE = new InternalAuditing();

	public static InternalAuditing getInstance() {
		return INSTANCE;
	}

	public void updateInternalAuditing(Long moduleId, Long actionId, Long severity, String message, Object arg1, Object arg2, Object arg3, Object arg4, String product, HttpServletRequest request) {
		LOGGER.log(Level.INFO, "Audit module {0}, action {1}, severity {2}: {3}", new Object[]{moduleId, actionId, severity, message});
	}
}
