// Stand-in for the host's technician audit adapter: what the module's AdapterCpTechnicianAuditOp extends, with the audit types.
package com.manageengine.dsp.casb.zcp.impl.base;

import com.manageengine.ads.fw.common.technicianaudit.TechnicianAuditLog;
import javax.servlet.http.HttpServletRequest;

public abstract class AdapterCpTechnicianAuditBase {
    public enum TechnicianAuditTypes {
        GENERAL
    }

    public abstract void updateTechnicianAuditing(TechnicianAuditLog auditLog, HttpServletRequest request, TechnicianAuditTypes technicianAuditType);

    public abstract Long getActionID(TechnicianAuditLog auditLog);

    public abstract Long getSeverity(TechnicianAuditLog auditLog);
}
