-- Rows the CASB module needs. UVHValues rows record the generated keys of seeded rows.

INSERT INTO DspModules (MODULE_ID, MODULE_NAME) VALUES (6, 'CloudProtection');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspModules', 'DspModules:UNIQUE_ID:6', UNIQUE_ID FROM DspModules WHERE MODULE_ID = 6;
INSERT INTO CasbSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('AUDIT_DATA_PURGE', '30'), ('UPLOAD_DATA_PURGE', '30'), ('IS_NEW_CRUNCH_UPDATED', 'false');
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('MAX_TABLE_ROW_COUNT', '1000000');
INSERT INTO ThreatFeeds (FEED_TYPE, FEED_VERSION, FEED_CURRENT_FULL_VERSION) VALUES ('URL', -1, -1);

INSERT INTO Schedule (SCHEDULE_NAME, TASK_CLASS) VALUES ('CasbDailyTask', 'com.me.dsp.casb.op.task.CasbDailyTask'), ('CasbWeeklyTask', 'com.me.dsp.casb.op.task.CasbWeeklyTask'), ('CasbDashBoardTask', 'com.me.dsp.casb.op.task.CasbDashBoardTask'), ('CasbThreatPollTask', 'com.me.dsp.casb.op.task.CasbThreatPollTask'), ('CasbUpdateLastDataTime', 'com.me.dsp.casb.op.task.CasbUpdateLastDataTime');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'Schedule', 'Schedule:SCHEDULE_ID:' || SCHEDULE_ID, SCHEDULE_ID FROM Schedule;

-- The threat feed service: the local stand-in (stubs/threat-feeds) that the host console starts.
INSERT INTO ThreatParams (PARAM_NAME, PARAM_VALUE) VALUES ('threat.host.url', 'http://127.0.0.1:18095');

INSERT INTO DSPTablePrefixes (TABLE_PREFIX, TEMPLATE_TABLE_NAME, STORAGE_TYPE) VALUES ('DspWgAuditData', 'DspWgAuditData', 'DB'), ('DspWgFileUploadAuditData', 'DspWgFileUploadAuditData', 'DB');
INSERT INTO DspEventVariablesConfig (TABLE_NAME, COLUMN_NAME, EVENT_KEY, PROCESSOR_CLASS) SELECT t.n, c.col, c.ev, c.cls FROM (VALUES ('DspWgAuditData'), ('DspWgFileUploadAuditData')) t(n),
 (VALUES ('DOMAIN_NAME', 'host', 'com.me.dsp.casb.op.component.eventcollection.eventvariables.CasbDomainReputationUpdater'), ('TIME_GENERATED', 'time_generated', NULL), ('CLIENT_IP', 'client_ip', NULL), ('USER_NAME', 'user_name', NULL), ('REQUEST_METHOD', 'request_method', NULL), ('URL', 'url', NULL), ('SERVICE_NAME', 'service_name', NULL), ('IS_AUTHORIZED', 'is_authorized', NULL), ('IS_BANNED', 'is_banned', NULL), ('RESPONSE_STATUS_CODE', 'response_status_code', NULL), ('CLIENT_FAILURE_REASON', 'client_failure_reason', NULL), ('CONNECT_TIME_REQUEST_IN', 'connect_time_request_in', NULL), ('BYTES_SENT', 'bytes_sent', NULL), ('BYTES_RECEIVED', 'bytes_received', NULL), ('EXTRA_NCHAR_1', 'extra_nchar_1', NULL), ('EXTRA_NCHAR_2', 'extra_nchar_2', NULL)) c(col, ev, cls);

INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('DATE_FORMAT', 'MMM dd, yyyy') ON CONFLICT DO NOTHING;
INSERT INTO DspSourceTypes (SOURCE_TYPE, SOURCE_TYPE_NAME) VALUES (1, 'Domain'), (2, 'WebGateway');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspSourceTypes', 'DspSourceTypes:SOURCE_TYPE_ID:' || SOURCE_TYPE, SOURCE_TYPE_ID FROM DspSourceTypes;

INSERT INTO DspPolicyCategory (MODULE_ID, CATEGORY_NAME) SELECT UNIQUE_ID, 'cloud_protection' FROM DspModules WHERE MODULE_ID = 6;
INSERT INTO DspPolicyProfileGroup (POLICY_CATEGORY_ID, PROFILE_GROUP_NAME) SELECT UNIQUE_ID, g FROM DspPolicyCategory, (VALUES ('Data Leak Prevention'), ('Access Control')) v(g) WHERE CATEGORY_NAME = 'cloud_protection';
INSERT INTO DspPolicy (POLICY_NAME, POLICY_CATEGORY_ID, IS_ENABLED, IS_DEFAULT) SELECT 'Default Policy', UNIQUE_ID, TRUE, TRUE FROM DspPolicyCategory WHERE CATEGORY_NAME = 'cloud_protection';
INSERT INTO CasbPolicyAction (ACTION) VALUES (0);
INSERT INTO CpSuites (SUITE_NAME, SUITE_UI_NAME, PRIORITY) VALUES ('gsuite', 'Google Workspace', 1), ('office365', 'Microsoft 365', 2);
INSERT INTO CpServices (SUITE_ID, SERVICE_NAME, SERVICE_UI_NAME, AGENT_KEY, PRIORITY, GRADIENT_CLASS, ICON_CLASS) SELECT SUITE_ID, v.SERVICE_NAME, v.SERVICE_UI_NAME, v.AGENT_KEY, v.PRIORITY, v.GRADIENT_CLASS, v.ICON_CLASS FROM CpSuites, (VALUES
  ('gsuite', 'gsuite', 'Google Workspace', 'GSUITE', 1, 'grad-google', 'icon-gsuite'), ('gsuite', 'gmail', 'Gmail', 'GMAIL', 2, 'grad-google', 'icon-gmail'),
  ('gsuite', 'gdrive', 'Google Drive', 'GDRIVE', 3, 'grad-google', 'icon-gdrive'), ('gsuite', 'gchat', 'Google Chat', 'GCHAT', 4, 'grad-google', 'icon-gchat'),
  ('office365', 'office365', 'Microsoft 365', 'O365', 1, 'grad-ms', 'icon-o365'), ('office365', 'outlook', 'Outlook', 'OUTLOOK', 2, 'grad-ms', 'icon-outlook'),
  ('office365', 'onedrive', 'OneDrive', 'ONEDRIVE', 3, 'grad-ms', 'icon-onedrive'), ('office365', 'teams', 'Teams', 'TEAMS', 4, 'grad-ms', 'icon-teams'))
  v(SUITE, SERVICE_NAME, SERVICE_UI_NAME, AGENT_KEY, PRIORITY, GRADIENT_CLASS, ICON_CLASS) WHERE SUITE_NAME = v.SUITE ORDER BY SUITE_ID, v.PRIORITY;
INSERT INTO CpDLPType (DLP_TYPE, DLP_TYPE_UI, DLP_TYPE_CATEGORY) VALUES ('blockfileupload', 'Block file upload', 1), ('logincontrol', 'Login control', 1),
  ('mailcontrol', 'Mail control', 1), ('messagecontrol', 'Message control', 1), ('auditactions', 'Audit actions', 3);
INSERT INTO CpPredefinedFilterList (SERVICE_ID, DLP_TYPE_ID, DESCRIPTION) SELECT SERVICE_ID, DLP_TYPE_ID, v.D FROM CpServices, CpDLPType, (VALUES
  ('gsuite', 'logincontrol', 'Allow sign-in to Google Workspace only for the accounts named'), ('gsuite', 'auditactions', 'Audit the actions done in Google Workspace'),
  ('gmail', 'mailcontrol', 'Block mails in Gmail that match the conditions'), ('gdrive', 'blockfileupload', 'Block file uploads to Google Drive'),
  ('gchat', 'messagecontrol', 'Block chat messages in Google Chat that match the conditions'), ('office365', 'logincontrol', 'Allow sign-in to Microsoft 365 only for the accounts named'),
  ('office365', 'auditactions', 'Audit the actions done in Microsoft 365'), ('outlook', 'mailcontrol', 'Block mails in Outlook that match the conditions'),
  ('onedrive', 'blockfileupload', 'Block file uploads to OneDrive'), ('teams', 'messagecontrol', 'Block chat messages in Teams that match the conditions'))
  v(S, T, D) WHERE SERVICE_NAME = v.S AND DLP_TYPE = v.T ORDER BY SERVICE_ID, DLP_TYPE_ID;
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'CpPredefinedFilterList', 'CpPredefinedFilterList:FILTER_ID:' || SERVICE_NAME || '_' || DLP_TYPE, FILTER_ID
  FROM CpPredefinedFilterList JOIN CpServices USING (SERVICE_ID) JOIN CpDLPType USING (DLP_TYPE_ID);

INSERT INTO CpObjects (OBJECT_NAME, OBJECT_UI_NAME, PRIORITY) VALUES ('account', 'Account', 1), ('file', 'File', 2), ('mail', 'Mail', 3), ('message', 'Message', 4), ('user', 'User activity', 5);
INSERT INTO CpActivities (ACTIVITY_NAME, ACTIVITY_UI_NAME, PRIORITY) VALUES ('login', 'Sign-in', 1), ('upload', 'Upload', 2), ('send', 'Send', 3), ('any', 'Any', 4);
INSERT INTO CpActions (ACTION_NAME, ACTION_UI_NAME, PRIORITY) VALUES ('block', 'Block', 1), ('audit', 'Audit', 2);
-- Suite-wide audit rules (auditactions) cover file uploads too.
INSERT INTO CpObjectActivityActionToCpDlpTypeMapping (OBJECT_ID, ACTIVITY_ID, ACTION_ID, DLP_TYPE_ID) SELECT OBJECT_ID, ACTIVITY_ID, ACTION_ID, DLP_TYPE_ID FROM CpObjects, CpActivities, CpActions, CpDLPType,
  (VALUES ('account', 'login', 'block', 'logincontrol'), ('file', 'upload', 'block', 'blockfileupload'), ('file', 'upload', 'audit', 'auditactions'), ('mail', 'send', 'block', 'mailcontrol'),
  ('message', 'send', 'block', 'messagecontrol'), ('user', 'any', 'audit', 'auditactions')) v(O, A, C, T)
  WHERE OBJECT_NAME = v.O AND ACTIVITY_NAME = v.A AND ACTION_NAME = v.C AND DLP_TYPE = v.T;
-- XML entry: an attribute per action, true when a profile enables it.
INSERT INTO CpPolicyCreatorEntries (CP_SUITE, CP_CLOUD_SERVICE, OBJECT, ACTIVITY, DLP_ACTION, POLICY_XML_ENTRY)
  SELECT SU, SE, O, A, '["' || C1 || '"' || COALESCE(',"' || C2 || '"', '') || ']', '<policy service="' || SE || '" object="' || O || '" activity="' || A || '" ' || C1 || '="%%%' || O || A || C1 || '%%%"'
  || COALESCE(' ' || C2 || '="%%%' || O || A || C2 || '%%%"', '') || ' customer_policy_name="%%%customer_policy_name%%%"><cx_input>%%%CX_INPUT%%%</cx_input></policy>' FROM (VALUES
  ('gsuite', 'gsuite', 'account', 'login', 'block', NULL), ('gsuite', 'gsuite', 'user', 'any', 'audit', NULL), ('gsuite', 'gmail', 'mail', 'send', 'block', NULL),
  ('gsuite', 'gdrive', 'file', 'upload', 'block', 'audit'), ('gsuite', 'gchat', 'message', 'send', 'block', NULL), ('office365', 'office365', 'account', 'login', 'block', NULL),
  ('office365', 'office365', 'user', 'any', 'audit', NULL), ('office365', 'outlook', 'mail', 'send', 'block', NULL), ('office365', 'onedrive', 'file', 'upload', 'block', 'audit'),
  ('office365', 'teams', 'message', 'send', 'block', NULL)) v(SU, SE, O, A, C1, C2);

-- Reports of the audit tables: connect requests, failed requests (table views; connect also a graph) and file uploads.
INSERT INTO DspReports (REPORT_NAME, REPORT_DISPLAY_NAME, DESCRIPTION, CREATION_TIME, MODIFICATION_TIME) VALUES
 ('casb_103', 'Connect Requests', 'Requests made with the CONNECT method', 0, 0),
 ('casb_104', 'Failed Requests', 'Requests that failed at the client or got a status of 400 or above', 0, 0),
 ('casb_709', 'All File Uploads', 'Files uploaded through the gateways', 0, 0);
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'DspReports', 'DspReports:REPORT_ID:' || REPORT_NAME, REPORT_ID FROM DspReports WHERE REPORT_NAME IN ('casb_103', 'casb_104', 'casb_709');
INSERT INTO DspReportViews (REPORT_ID, REPORT_VIEW_NAME, REPORT_VIEW_DISPLAY_NAME, DESCRIPTION, CLASS_NAME, RETURN_TYPE, CV_ID, PRIORITY, VIEW_SIZE)
 SELECT r.REPORT_ID, r.REPORT_NAME, v.dn, r.DESCRIPTION, 'com.me.dsp.casb.op.component.reports.objects.CasbReportView', v.rt, v.cv, v.pr, 2
 FROM DspReports r JOIN (VALUES ('casb_103', 'Connect Requests', 1, 9001, 1), ('casb_103', 'Connect Requests by Domain', 2, 9002, 2), ('casb_104', 'Failed Requests', 1, 9001, 1), ('casb_709', 'All File Uploads', 1, 9001, 1)) v(n, dn, rt, cv, pr) ON r.REPORT_NAME = v.n ORDER BY r.REPORT_ID, v.pr;
INSERT INTO DspReportTableView (REPORT_VIEW_ID, TABLE_ID, IS_DEFAULT_VIEW) SELECT REPORT_VIEW_ID, CASE WHEN REPORT_VIEW_NAME = 'casb_709' THEN 9002 ELSE 9001 END, TRUE FROM DspReportViews WHERE RETURN_TYPE = 1;
INSERT INTO DspReportGraphView (REPORT_VIEW_ID, GRAPH_ID, IS_DEFAULT_VIEW) SELECT REPORT_VIEW_ID, 9001, FALSE FROM DspReportViews WHERE RETURN_TYPE = 2;
INSERT INTO DspReportViewRuleSet (REPORT_VIEW_ID, RULE_SET_ID) SELECT REPORT_VIEW_ID, 9001 FROM DspReportViews WHERE REPORT_VIEW_NAME = 'casb_709';
INSERT INTO DspRuleSetCriteria (RULE_SET_ID, COLUMN_NAME, COMPARATOR, VALUE) VALUES (9001, 'REQUEST_METHOD', 8, 'POST,PUT');
INSERT INTO DspReportInputs (INPUT_TYPE, JAVA_CLASS_NAME) VALUES ('TIME_PERIOD', 'com.manageengine.dsp.framework.component.reports.InputManager');
INSERT INTO DspReportInputMapping (REPORT_ID, REPORT_INPUT_ID, PRIORITY_ORDER, DEFAULT_VALUE) SELECT r.REPORT_ID, i.REPORT_INPUT_ID, 1, '{"SET_ID":1}' FROM DspReports r, DspReportInputs i WHERE i.INPUT_TYPE = 'TIME_PERIOD';
INSERT INTO DspTimePeriods (SET_ID, DISPLAY_NAME, DAYS, IS_SELECTED, PRIORITY_ORDER) VALUES (1, 'Today', 1, FALSE, 1), (1, 'Last 7 Days', 7, TRUE, 2), (1, 'Last 30 Days', 30, FALSE, 3), (1, 'Custom Range', NULL, FALSE, 4);
INSERT INTO DspTableConfig (TABLE_ID, TABLE_NAME, SELECTCOLUMN, PAGELENGTH, SORTCOLUMN, SORTORDER) VALUES (9001, 'CasbAuditReport', 'UNIQUE_ID', 25, 'TIME_GENERATED', 'DESC'), (9002, 'CasbUploadReport', 'UNIQUE_ID', 25, 'TIME_GENERATED', 'DESC');
INSERT INTO DspTableColumnConfig (TABLE_ID, COLUMN_VALUE, COLUMN_NAME, DATA_TYPE, PRIORITY_ORDER, IS_VISIBLE, IS_MANDATORY, IS_SORT_ENABLED, IS_SEARCH_ENABLED) VALUES
 (9001, 'UNIQUE_ID', 'Id', 'LONG', 0, FALSE, FALSE, FALSE, FALSE), (9001, 'TIME_GENERATED', 'Time', 'DATE', 1, TRUE, TRUE, TRUE, FALSE),
 (9001, 'USER_NAME', 'User', 'CHAR', 2, TRUE, FALSE, TRUE, TRUE), (9001, 'CLIENT_IP', 'Client IP', 'CHAR', 3, TRUE, FALSE, TRUE, TRUE),
 (9001, 'REQUEST_METHOD', 'Method', 'CHAR', 4, TRUE, FALSE, TRUE, TRUE), (9001, 'DOMAIN_NAME', 'Domain', 'CHAR', 5, TRUE, FALSE, TRUE, TRUE),
 (9001, 'URL', 'URL', 'CHAR', 6, TRUE, FALSE, FALSE, TRUE), (9001, 'RESPONSE_STATUS_CODE', 'Status Code', 'INTEGER', 7, TRUE, FALSE, TRUE, TRUE),
 (9001, 'CLIENT_FAILURE_REASON', 'Failure Reason', 'CHAR', 8, TRUE, FALSE, FALSE, TRUE), (9001, 'PROXY_SERVER_NAME', 'Gateway', 'CHAR', 9, TRUE, FALSE, TRUE, TRUE),
 (9002, 'UNIQUE_ID', 'Id', 'LONG', 0, FALSE, FALSE, FALSE, FALSE), (9002, 'TIME_GENERATED', 'Time', 'DATE', 1, TRUE, TRUE, TRUE, FALSE),
 (9002, 'USER_NAME', 'User', 'CHAR', 2, TRUE, FALSE, TRUE, TRUE), (9002, 'DOMAIN_NAME', 'Domain', 'CHAR', 3, TRUE, FALSE, TRUE, TRUE),
 (9002, 'URL', 'URL', 'CHAR', 4, TRUE, FALSE, FALSE, TRUE), (9002, 'EXTRA_NCHAR_2', 'Upload Tags', 'CHAR', 5, TRUE, FALSE, FALSE, TRUE),
 (9002, 'PROXY_SERVER_NAME', 'Gateway', 'CHAR', 6, TRUE, FALSE, TRUE, TRUE);
INSERT INTO DspGraphConfig (GRAPH_ID, GRAPH_TYPE, TITLE, X_COLUMN, SERIES_NAME) VALUES (9001, 'bar', 'Requests by Domain', 'DOMAIN_NAME', 'Requests');
INSERT INTO DspCustomViewQuery (CV_ID, SQL_TEXT) VALUES
 (9001, 'SELECT ${COLUMNS} FROM ${TABLE_LIST} WHERE ${TIME_GENERATED} AND ${reportViewCriteria} AND ${tableFilterCriteria} AND ${searchCriteria} AND ${filterCriteria} ${ORDER_BY} ${LIMIT}'),
 (9002, 'SELECT ${SELECT_COLUMN} AS LABEL, COUNT(*) AS VALUE FROM ${TABLE_LIST} WHERE ${TIME_GENERATED} AND ${reportViewCriteria} GROUP BY ${GROUP_BY} ORDER BY VALUE DESC, LABEL ${LIMIT}');
INSERT INTO DspCasbReportCategories (SUB_TAB_ID, CATEGORY_NAME, EXPAND_HEADER, HAS_ROUTE, PRIORITY_ORDER, SUB_LINK) VALUES (1, 'Web Traffic', TRUE, TRUE, 1, 'web-traffic'), (1, 'File Uploads', FALSE, TRUE, 2, 'file-uploads');
INSERT INTO DspCasbReportCategoryMapping (CATEGORY_ID, REPORT_ID, PRIORITY_ORDER, SUB_LINK)
 SELECT c.CATEGORY_ID, r.REPORT_ID, v.pr, v.n FROM DspCasbReportCategories c JOIN (VALUES ('Web Traffic', 'casb_103', 1), ('Web Traffic', 'casb_104', 2), ('File Uploads', 'casb_709', 1)) v(c, n, pr) ON c.CATEGORY_NAME = v.c JOIN DspReports r ON r.REPORT_NAME = v.n;
INSERT INTO DspCasbSubTabsDefaultReport (SUB_TAB_ID, REPORT_ID) SELECT 1, REPORT_ID FROM DspReports WHERE REPORT_NAME = 'casb_103';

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
INSERT INTO DspMETrackerClicks (MODULE_ID, GROUP_TYPE, FEATURE_ID, UVH_VALUE) SELECT 6, 600001, v.f, REPORT_ID FROM DspReports JOIN (VALUES ('casb_103', 6001), ('casb_104', 6002)) v(n, f) ON REPORT_NAME = v.n ORDER BY v.f;
INSERT INTO DspMETrackerClicks (MODULE_ID, GROUP_TYPE, FEATURE_ID, UVH_VALUE) VALUES (6, 600000, 6101, 1), (6, 600000, 6102, 2);

INSERT INTO CASBDefaultAuthorizedServices (SERVICE_NAME) VALUES ('office.com'), ('outlook.com'), ('google.com'), ('salesforce.com'), ('zoom.us'), ('slack.com'), ('github.com');
INSERT INTO CASBDefaultBannedServices (SERVICE_NAME) VALUES ('thepiratebay.org'), ('1337x.to'), ('mega.nz'), ('wetransfer.com');
-- casb_1: unique crunch by web service host.
INSERT INTO CasbUniqueCrunchBy (CRUNCH_BY_NAME, GROUP_BY) VALUES ('casb_1', 'SERVICE_NAME');
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GEN_VALUE) SELECT 'CasbUniqueCrunchBy', 'CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:' || CRUNCH_BY_NAME, UNIQUE_CRUNCH_BY_ID FROM CasbUniqueCrunchBy;
-- Environment domain suggestions: services of the latest weekly crunch table not yet in the list (envDomainsCrit: the reputation filter the module puts in).
INSERT INTO DspCustomViewQuery (CV_ID, SQL_TEXT) VALUES (600301, 'SELECT SERVICE_NAME FROM ${crunchTable} WHERE envDomainsCrit AND SERVICE_NAME NOT IN (SELECT SERVICE_NAME FROM ${TABLE_LIST}) ORDER BY HIT_COUNT DESC, SERVICE_NAME');

