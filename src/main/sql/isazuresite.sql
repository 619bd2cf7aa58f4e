-- The Azure sites that ISRVRAzureClient registers, for PostgreSQL.
-- ACCOUNTKEY holds the key as JTSSecurity encodes it; PROTOCOL holds the endpoint
-- settings of the connection string (https, or http;BlobEndpoint=... for an emulator).
CREATE TABLE IF NOT EXISTS ISAZURESITE (
    AZURESITEID NUMERIC PRIMARY KEY,
    ACCOUNTNAME VARCHAR(255),
    PROTOCOL VARCHAR(255),
    ACCOUNTKEY BYTEA
);
