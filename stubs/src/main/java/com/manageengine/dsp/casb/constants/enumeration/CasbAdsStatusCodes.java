// Stand-in for the host's gateway status codes: id, severity, message text and UI action link of each code.
package com.manageengine.dsp.casb.constants.enumeration;

import java.text.MessageFormat;

public enum CasbAdsStatusCodes {
    SUCCESS(0L, Severity.SUCCESS, "Running"),
    AGENT_STOPPED(1L, Severity.ERROR, "Agent stopped"),
    AGENT_INSTALLATION_KEY_REGENERATED(2L, Severity.WARNING, "Agent installation key regenerated"),
    DISK_SPACE_LOW(3L, Severity.WARNING, "Disk space low"),
    GATEWAY_VERSION_MISMATCH(4L, Severity.WARNING, "Gateway version mismatch"),
    GATEWAY_COMMUNICATION_FAILURE_WARNING(5L, Severity.WARNING, "No communication from the gateway for 35 minutes {0}"),
    GATEWAY_COMMUNICATION_FAILURE_ERROR(6L, Severity.ERROR, "No communication from the gateway for 65 minutes {0}");

    public enum Severity {
        SUCCESS(0), WARNING(1), ERROR(2);

        private final int id;

        Severity(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }
    }

    private final Long id;
    private final Severity severity;
    private final String message;

    CasbAdsStatusCodes(Long id, Severity severity, String message) {
        this.id = id;
        this.severity = severity;
        this.message = message;
    }

    public Long id() {
        return id;
    }

    public Severity severity() {
        return severity;
    }

    /** The action the UI offers on this status: {text, type, value}; empty for none. */
    private String[] link() {
        switch (this) {
            case AGENT_STOPPED:
                return new String[]{"Start agent", "action", "startAgentService"};
            case AGENT_INSTALLATION_KEY_REGENERATED:
            case GATEWAY_VERSION_MISMATCH:
                return new String[]{"Reinstall agent", "action", "installAgent"};
            default:
                return new String[]{"", "", ""};
        }
    }

    public String linkText() {
        return link()[0];
    }

    public String linkType() {
        return link()[1];
    }

    public String linkValue() {
        return link()[2];
    }

    public static CasbAdsStatusCodes getStatusCodeEnum(Long id) {
        for (CasbAdsStatusCodes code : values()) {
            if (code.id.equals(id)) {
                return code;
            }
        }
        return null;
    }

    public static String getMessage(Long id, String... params) {
        CasbAdsStatusCodes code = getStatusCodeEnum(id);
        return code == null ? null : MessageFormat.format(code.message, (Object[]) params).replace(" {0}", "").trim();
    }
}
