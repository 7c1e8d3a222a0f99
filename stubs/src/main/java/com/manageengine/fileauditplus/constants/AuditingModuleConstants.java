// Stand-in for the host's internal-audit module ids: the id audit entries of this module are filed under.
package com.manageengine.fileauditplus.constants;

public class AuditingModuleConstants {
	public static final Long CP_MODULE = 6L;
}
