#!/usr/bin/env bash
# Starts the services of the back end on this machine, installing them when missing;
# safe to run again. PostgreSQL holds the ISAZURESITE table in the database that
# src/main/resources/jtsserver.properties names; Azurite, the Azure Storage emulator,
# stands in for Azure Blob storage on 127.0.0.1:10000 with its development account,
# in which the container 'documents' is made for the README's session.
set -euo pipefail
cd "$(dirname "$0")"

# PostgreSQL, from Debian's packages, started as the postgres user through pg_ctlcluster
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
[ -d "/etc/postgresql/$version/main" ] || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
pg_isready -q -h 127.0.0.1 -p 5432 || { echo "services.sh: PostgreSQL does not answer on 127.0.0.1:5432" >&2; exit 1; }
as_postgres() { su postgres -c "psql -q -tA -c \"$1\""; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'omnidocs'")" = 1 ] ||
    as_postgres "CREATE ROLE omnidocs LOGIN PASSWORD 'omnidocs'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'omnidocs'")" = 1 ] ||
    as_postgres "CREATE DATABASE omnidocs OWNER omnidocs"
PGPASSWORD=omnidocs PGOPTIONS=--client-min-messages=warning psql -q -h 127.0.0.1 -U omnidocs -d omnidocs -f src/main/sql/isazuresite.sql

# Azurite, pinned in package.json, kept in memory
[ -x node_modules/.bin/azurite-blob ] || npm ci --no-audit --no-fund --silent
if ! curl -s -m 5 -o /dev/null http://127.0.0.1:10000/; then
    mkdir -p target
    nohup node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 \
        --inMemoryPersistence --disableTelemetry --silent >target/azurite.log 2>&1 &
    for _ in $(seq 60); do curl -s -m 5 -o /dev/null http://127.0.0.1:10000/ && break; sleep 1; done
fi

# the container 'documents', made by a request signed with the development account's key
account=devstoreaccount1
key=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==
date=$(LC_ALL=C TZ=GMT date '+%a, %d %b %Y %H:%M:%S GMT')
sign="PUT\n\n\n\n\n\n\n\n\n\n\n\nx-ms-date:$date\nx-ms-version:2019-02-02\n/$account/$account/documents\nrestype:container"
signature=$(printf "$sign" | openssl dgst -sha256 -mac HMAC \
    -macopt "hexkey:$(printf '%s' "$key" | base64 -d | od -An -tx1 | tr -d ' \n')" -binary | base64)
status=$(curl -s -m 30 -o /dev/null -w '%{http_code}' -X PUT -H "Content-Length: 0" \
    -H "x-ms-date: $date" -H "x-ms-version: 2019-02-02" -H "Authorization: SharedKey $account:$signature" \
    "http://127.0.0.1:10000/$account/documents?restype=container")
case "$status" in 201|409) ;; *) echo "services.sh: the container 'documents' was not made: HTTP $status" >&2; exit 1 ;; esac
echo "services.sh: PostgreSQL on 127.0.0.1:5432 and Azurite on 127.0.0.1:10000 are up"
