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

