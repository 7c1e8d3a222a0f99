// Stand-in for the host's technician settings: the password of a technician's exported files (none here).
package com.manageengine.dsp.framework.component.technician;

public class TechnicianHandler {

	public static String getExportFilePassword(Long userId) throws Exception {
		return null;
	}
}
