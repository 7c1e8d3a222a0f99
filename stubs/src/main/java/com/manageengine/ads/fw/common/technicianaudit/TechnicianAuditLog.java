// Stand-in for the host's technician audit entry: what was done, whether it worked, and its text.
package com.manageengine.ads.fw.common.technicianaudit;

public class TechnicianAuditLog {
	private final String action;
	private final String status;
	private final String message;

	public TechnicianAuditLog(String action, String status, String message) {
		this.action = action;
		this.status = status;
		this.message = message;
	}

	public String getAction() {
		return action;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
