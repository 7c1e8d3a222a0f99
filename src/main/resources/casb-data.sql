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

-- issue 9 end

-- issue 10 begin

-- issue 10 end

-- issue 11 begin

-- issue 11 end

