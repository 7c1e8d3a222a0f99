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

-- issue 4 end

-- issue 5 begin
INSERT INTO DSPTablePrefixes (TABLE_PREFIX, TEMPLATE_TABLE_NAME, STORAGE_TYPE) VALUES ('DspWgAuditData', 'DspWgAuditData', 'DB'), ('DspWgFileUploadAuditData', 'DspWgFileUploadAuditData', 'DB');
INSERT INTO DspEventVariablesConfig (TABLE_NAME, COLUMN_NAME, EVENT_KEY, PROCESSOR_CLASS) SELECT t.n, c.col, c.ev, c.cls FROM (VALUES ('DspWgAuditData'), ('DspWgFileUploadAuditData')) t(n),
 (VALUES ('DOMAIN_NAME', 'host', 'com.me.dsp.casb.op.component.eventcollection.eventvariables.CasbDomainReputationUpdater'), ('TIME_GENERATED', 'time_generated', NULL), ('CLIENT_IP', 'client_ip', NULL), ('USER_NAME', 'user_name', NULL), ('REQUEST_METHOD', 'request_method', NULL), ('URL', 'url', NULL), ('SERVICE_NAME', 'service_name', NULL), ('IS_AUTHORIZED', 'is_authorized', NULL), ('IS_BANNED', 'is_banned', NULL), ('RESPONSE_STATUS_CODE', 'response_status_code', NULL), ('CLIENT_FAILURE_REASON', 'client_failure_reason', NULL), ('CONNECT_TIME_REQUEST_IN', 'connect_time_request_in', NULL), ('BYTES_SENT', 'bytes_sent', NULL), ('BYTES_RECEIVED', 'bytes_received', NULL), ('EXTRA_NCHAR_1', 'extra_nchar_1', NULL), ('EXTRA_NCHAR_2', 'extra_nchar_2', NULL)) c(col, ev, cls);

-- issue 5 end

-- issue 6 begin

-- issue 6 end

-- issue 7 begin

-- issue 7 end

-- issue 8 begin

-- issue 8 end

-- issue 9 begin

-- issue 9 end

-- issue 10 begin

-- issue 10 end

-- issue 11 begin

-- issue 11 end

