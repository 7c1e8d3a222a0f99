/*
 * Turns a technician audit log into an internal auditing entry for the CP module. The log's action
 * and status strings pick an action ID and a severity, and the entry is written with the log's
 * message and the servlet request.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.manageengine.fileauditplus.constants.AuditingModuleConstants;
import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("deprecation")
public class AdapterCpTechnicianAuditOp extends AdapterCpTechnicianAuditBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Any failure, including a bad log, is logged at INFO and swallowed, so auditing never breaks
     * the operation being audited; the null arguments leave those fields unset.
     */
    public void updateTechnicianAuditing(TechnicianAuditLog auditLog, HttpServletRequest request, TechnicianAuditTypes technicianAuditType) {
        try{
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE, getActionID(auditLog), getSeverity(auditLog), auditLog.getMessage(), null, null, null, null, "DATASECURITY PLUS", request);
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - updateTechnicianAuditing - Exception : ",ex);
        }
    }

    /**
     * Comparisons ignore case; any action other than Addition or Deletion counts as an update, and
     * any status other than Success counts as a failure. For example, action "deletion" with
     * status "Failed" gives DELETE_FAIL. A null action or status throws NullPointerException.
     */
    public Long getActionID(TechnicianAuditLog auditLog) {
        String action = auditLog.getAction();
        String status = auditLog.getStatus();
        if(action.equalsIgnoreCase("Addition")){
            if(status.equalsIgnoreCase("Success")){
                return TechnicianActionsConstants.CREATE;
            }
            return TechnicianActionsConstants.CREATE_FAIL;
        }
        if(action.equalsIgnoreCase("Deletion")){
            if(status.equalsIgnoreCase("Success")){
                return TechnicianActionsConstants.DELETE;
            }
            return TechnicianActionsConstants.DELETE_FAIL;
        }
        if(status.equalsIgnoreCase("Success")){
            return TechnicianActionsConstants.UPDATE;
        }
        return TechnicianActionsConstants.UPDATE_FAIL;
    }

    /**
     * Success maps to attention severity and every other status to trouble.
     */
    public Long getSeverity(TechnicianAuditLog auditLog){
        String status = auditLog.getStatus();
        if(status.equalsIgnoreCase("Success")){
            return InternalAuditing.SEVERITY_ATTENTION;
        }
        return InternalAuditing.SEVERITY_TROUBLE;
    }
}
