-- Rows the CASB module needs. UVHValues rows record the generated keys of seeded rows.

-- issue 2 begin
INSERT INTO DspModules (MODULE_ID, MODULE_NAME) VALUES (6, 'CloudProtection');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspModules', 'DspModules:UNIQUE_ID:6', UNIQUE_ID FROM DspModules WHERE MODULE_ID = 6;
INSERT INTO CasbSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('AUDIT_DATA_PURGE', '30'), ('UPLOAD_DATA_PURGE', '30'), ('IS_NEW_CRUNCH_UPDATED', 'false');
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('MAX_TABLE_ROW_COUNT', '1000000');
INSERT INTO ThreatFeeds (FEED_TYPE, FEED_VERSION, FEED_CURRENT_FULL_VERSION) VALUES ('URL', -1, -1);
-- issue 2 end

-- issue 3 begin

-- issue 3 end

-- issue 4 begin
-- The threat feed service: the local stand-in (stubs/threat-feeds) that the host console starts.
INSERT INTO ThreatParams (PARAM_NAME, PARAM_VALUE) VALUES ('threat.host.url', 'http://127.0.0.1:18095');
-- issue 4 end

-- issue 5 begin
INSERT INTO DSPTablePrefixes (TABLE_PREFIX, TEMPLATE_TABLE_NAME, STORAGE_TYPE) VALUES ('DspWgAuditData', 'DspWgAuditData', 'DB'), ('DspWgFileUploadAuditData', 'DspWgFileUploadAuditData', 'DB');
INSERT INTO DspEventVariablesConfig (TABLE_NAME, COLUMN_NAME, EVENT_KEY, PROCESSOR_CLASS) SELECT t.n, c.col, c.ev, c.cls FROM (VALUES ('DspWgAuditData'), ('DspWgFileUploadAuditData')) t(n),
 (VALUES ('DOMAIN_NAME', 'host', 'com.me.dsp.casb.op.component.eventcollection.eventvariables.CasbDomainReputationUpdater'), ('TIME_GENERATED', 'time_generated', NULL), ('CLIENT_IP', 'client_ip', NULL), ('USER_NAME', 'user_name', NULL), ('REQUEST_METHOD', 'request_method', NULL), ('URL', 'url', NULL), ('SERVICE_NAME', 'service_name', NULL), ('IS_AUTHORIZED', 'is_authorized', NULL), ('IS_BANNED', 'is_banned', NULL), ('RESPONSE_STATUS_CODE', 'response_status_code', NULL), ('CLIENT_FAILURE_REASON', 'client_failure_reason', NULL), ('CONNECT_TIME_REQUEST_IN', 'connect_time_request_in', NULL), ('BYTES_SENT', 'bytes_sent', NULL), ('BYTES_RECEIVED', 'bytes_received', NULL), ('EXTRA_NCHAR_1', 'extra_nchar_1', NULL), ('EXTRA_NCHAR_2', 'extra_nchar_2', NULL)) c(col, ev, cls);

-- issue 5 end

-- issue 6 begin
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('DATE_FORMAT', 'MMM dd, yyyy') ON CONFLICT DO NOTHING;
INSERT INTO DspSourceTypes (SOURCE_TYPE, SOURCE_TYPE_NAME) VALUES (1, 'Domain'), (2, 'WebGateway');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspSourceTypes', 'DspSourceTypes:SOURCE_TYPE_ID:' || SOURCE_TYPE, SOURCE_TYPE_ID FROM DspSourceTypes;

-- issue 6 end

-- issue 7 begin

-- issue 7 end

-- issue 8 begin

-- issue 8 end

-- issue 9 begin

-- issue 9 end

-- issue 10 begin
INSERT INTO DspNotification (MODULE_ID, NOTIFICATION_NAME, CLASS_NAME, DESCRIPTION) VALUES
(6, 'CPDiskSpaceLowNotification', 'com.me.dsp.casb.op.framework.objects.notification.CPDiskSpaceLowNotification', 'dsp.webgateway.notification.cp_low_disk_space'),
(6, 'GatewayServerDownNotificationRealTime', 'com.me.dsp.casb.op.framework.objects.notification.GatewayServerDownNotificationRealTime', 'dsp.webgateway.notification.gateway_server_down'),
(6, 'GatewayServerDownNotificationSchedule', 'com.me.dsp.casb.op.framework.objects.notification.GatewayServerDownNotificationSchedule', 'dsp.webgateway.notification.gateway_server_down'),
(6, 'CPAccessKeyRegenerateNotificationSchedule', 'com.me.dsp.casb.op.framework.objects.notification.CPAccessKeyRegenerateNotificationSchedule', 'dsp.webgateway.notification.cp_access_key_regenerate'),
(6, 'CPAccessKeyRegenerateNotificationRealTime', 'com.me.dsp.casb.op.framework.objects.notification.CPAccessKeyRegenerateNotificationRealTime', 'dsp.webgateway.notification.cp_access_key_regenerate'),
(6, 'CPAgentMismatchNotificationSchedule', 'com.me.dsp.casb.op.framework.objects.notification.CPAgentMismatchNotificationSchedule', 'dsp.webgateway.notification.agent_version_mismatch'),
(6, 'CPCACertExpiryNotification', 'com.me.dsp.casb.op.framework.objects.notification.CPCACertExpiryNotification', 'dsp.webgateway.notification.ca_cert_expiry');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspNotification', 'DspNotification:NOTIFICATION_ID:15', NOTIFICATION_ID FROM DspNotification WHERE NOTIFICATION_NAME = 'CPDiskSpaceLowNotification';
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspNotification', 'DspNotification:NOTIFICATION_ID:17', NOTIFICATION_ID FROM DspNotification WHERE NOTIFICATION_NAME = 'GatewayServerDownNotificationSchedule';
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspNotification', 'DspNotification:NOTIFICATION_ID:18', NOTIFICATION_ID FROM DspNotification WHERE NOTIFICATION_NAME = 'CPAccessKeyRegenerateNotificationSchedule';
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspNotification', 'DspNotification:NOTIFICATION_ID:20', NOTIFICATION_ID FROM DspNotification WHERE NOTIFICATION_NAME = 'CPAgentMismatchNotificationSchedule';
-- Tracker features: report pages (group 600001, by report id) and dashboard pages (group 600000, by dashboard page id).
INSERT INTO DspMETrackerClicks (MODULE_ID, GROUP_TYPE, FEATURE_ID, UVH_VALUE) VALUES (6, 600001, 6001, 103), (6, 600001, 6002, 104), (6, 600000, 6101, 1), (6, 600000, 6102, 2);

-- issue 10 end

-- issue 11 begin
INSERT INTO CASBDefaultAuthorizedServices (SERVICE_NAME) VALUES ('office.com'), ('outlook.com'), ('google.com'), ('salesforce.com'), ('zoom.us'), ('slack.com'), ('github.com');
INSERT INTO CASBDefaultBannedServices (SERVICE_NAME) VALUES ('thepiratebay.org'), ('1337x.to'), ('mega.nz'), ('wetransfer.com');
-- casb_1: unique crunch by web service host.
INSERT INTO CasbUniqueCrunchBy (CRUNCH_BY_NAME, GROUP_BY) VALUES ('casb_1', 'SERVICE_NAME');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'CasbUniqueCrunchBy', 'CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:' || CRUNCH_BY_NAME, UNIQUE_CRUNCH_BY_ID FROM CasbUniqueCrunchBy;
-- Environment domain suggestions: services of the latest weekly crunch table not yet in the list (envDomainsCrit: the reputation filter the module puts in).
INSERT INTO DspCustomViewQuery (CV_ID, SQL_TEXT) VALUES (600301, 'SELECT SERVICE_NAME FROM ${crunchTable} WHERE envDomainsCrit AND SERVICE_NAME NOT IN (SELECT SERVICE_NAME FROM ${TABLE_LIST}) ORDER BY HIT_COUNT DESC, SERVICE_NAME');

-- issue 11 end

