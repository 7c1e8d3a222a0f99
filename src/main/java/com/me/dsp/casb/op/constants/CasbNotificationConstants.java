/*
 * String constants used as map or property keys, grouped by subject: gateway server name, CA
 * certificate name, lists of gateway servers, and gateway server version mismatch details (alias,
 * current and recommended version). Each group also has a key whose name starts with "is". The
 * class has no logic, only these shared literal keys.
 */
package com.me.dsp.casb.op.constants;

public class CasbNotificationConstants {

    //CP Notification
    static final public String GATEWAY_SERVER_NAME = "gatewayServerName";
    static final public String IS_CP_GATEWAY_SERVER_DETAIL = "isCPGatewayServerDetail";

    static final public String CA_CERT_NAME = "caCertName";
    static final public String IS_CP_CA_CERT_DETAIL = "isCpCaCertDetail";

    static final public String MAPPED_GATEWAY_SERVER_LIST = "mappedGatewayServerList";
    static final public String AK_REGENERATED_GATEWAY_SERVER_LIST = "akRegeneratedGatewayServerList";

    static final public String GATEWAY_SERVER_VERSION_MISMATCH_ALIAS = "gatewayServerVersionMismatchAlias";
    static final public String GATEWAY_SERVER_VERSION_MISMATCH_CURR_VERSION = "gatewayServerVersionMismatchCurrVersion";
    static final public String GATEWAY_SERVER_VERSION_MISMATCH_RECOM_VERSION = "gatewayServerVersionMismatchRecomVersion";
    static final public String IS_CP_GATEWAY_SERVER_VERSION_MISMATCH = "isCpGatewayServerVersionMismatch";
}
