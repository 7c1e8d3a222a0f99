// Stand-in for the host's internal audit trail: writes each technician action it is given as an InternalAuditLog row.
package com.manageengine.fileauditplus.objects.internalauditing;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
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

	public void updateInternalAuditing(Long moduleId, Long actionId, Long severity, String message, Object arg1, Object arg2, Object arg3, Object arg4, String product, HttpServletRequest request) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(con,
				"INSERT INTO InternalAuditLog (MODULE_ID, ACTION_ID, SEVERITY, MESSAGE, PRODUCT, TECHNICIAN, CLIENT_IP, URL, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				Arrays.asList(moduleId, actionId, severity, message, product, AuthUtil.getUserCredential().getLoginName(),
						request == null ? null : request.getRemoteAddr(), request == null ? null : request.getRequestURI(), System.currentTimeMillis()))) {
			ps.executeUpdate();
		}
		LOGGER.log(Level.INFO, "Audit module {0}, action {1}, severity {2}: {3}", new Object[]{moduleId, actionId, severity, message});
	}
}
