-- Tables only the stand-in host uses itself, PostgreSQL.

-- issue 10 begin
-- The host's internal audit trail: one row per technician action.
CREATE TABLE InternalAuditLog (AUDIT_ID BIGSERIAL PRIMARY KEY, MODULE_ID BIGINT, ACTION_ID BIGINT, SEVERITY BIGINT, MESSAGE VARCHAR(2000), PRODUCT VARCHAR(100), TECHNICIAN VARCHAR(100), CLIENT_IP VARCHAR(100), URL VARCHAR(1000), AUDIT_TIME BIGINT);
-- issue 10 end
