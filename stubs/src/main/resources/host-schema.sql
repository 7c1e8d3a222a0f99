-- Tables only the stand-in host uses itself, PostgreSQL.

-- issue 10 begin
-- The host's internal audit trail: one row per technician action.
CREATE TABLE InternalAuditLog (AUDIT_ID BIGSERIAL PRIMARY KEY, MODULE_ID BIGINT, ACTION_ID BIGINT, SEVERITY BIGINT, MESSAGE VARCHAR(2000), PRODUCT VARCHAR(100), TECHNICIAN VARCHAR(100), CLIENT_IP VARCHAR(100), URL VARCHAR(1000), AUDIT_TIME BIGINT);
-- issue 10 end

-- issue 11 begin
-- A source's CASB part, its credentials (OTHER_INFO: JSON object, a domain link) and the domain sources (credentials in DspCredentials too).
CREATE TABLE DspCasbSource (SOURCE_ID BIGINT PRIMARY KEY, IS_AUTHENTICATION_REQUIRED BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE DspCredentials (SOURCE_ID BIGINT PRIMARY KEY, USER_NAME VARCHAR(200), PASSWORD VARCHAR(200), OTHER_INFO VARCHAR(1000) NOT NULL DEFAULT '{}');
CREATE TABLE DspDomainSource (SOURCE_ID BIGINT PRIMARY KEY, DOMAIN_NAME VARCHAR(200) NOT NULL, IS_AUTHENTICATION_REQUIRED BOOLEAN NOT NULL DEFAULT FALSE);
-- Also in issue 9's section (stored SQL of a custom view); drop this line when both are merged.
CREATE TABLE IF NOT EXISTS DspCustomViewQuery (CV_ID BIGINT PRIMARY KEY, SQL_TEXT TEXT NOT NULL);
-- issue 11 end
