-- Rows of the stand-in host itself.

-- The port and protocol this server listens on, handed to gateways on sync.
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('SERVER_PORT', '8443'), ('SERVER_PROTOCOL', 'https') ON CONFLICT DO NOTHING;
