#!/usr/bin/env bash
# Stand-in for the host's database server: installs PostgreSQL when missing, starts it,
# and creates the role and database that the settings name (casb.db.* defaults).
set -euo pipefail
DB=${CASB_DB_NAME:-casb}; USER_=${CASB_DB_USER:-casb}; PASS=${CASB_DB_PASSWORD:-casb}
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VER main" || pg_createcluster "$VER" main
pg_lsclusters -h | grep "^$VER main" | grep -q online || pg_ctlcluster "$VER" main start
for i in $(seq 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
psql_() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(psql_ "select 1 from pg_roles where rolname='$USER_'")" = 1 ] || psql_ "create role $USER_ login superuser password '$PASS'"
for d in $DB "$@"; do
  [ "$(psql_ "select 1 from pg_database where datname='$d'")" = 1 ] || psql_ "create database $d owner $USER_"
done
echo "PostgreSQL $VER ready: database(s) $DB $* for role $USER_"
