#!/usr/bin/env bash
# Stand-in database for the platform's relational database: MariaDB from Debian's packages, on 127.0.0.1:3306.
# Installs mariadb-server when it is missing, starts it when it is not running, and applies
# stubs/mariadb-init.sql (database, user, the my_tables view). Safe to run again.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"

if ! command -v mariadbd >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q mariadb-server mariadb-client
fi

# As the platform's database: table names are case-insensitive, a backslash is no escape in string literals;
# listen on this machine only.
conf=/etc/mysql/mariadb.conf.d/99-ats.cnf
wanted='[mysqld]
lower_case_table_names=1
sql_mode=STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION,NO_BACKSLASH_ESCAPES
bind-address=127.0.0.1
port=3306'
if [ "$(cat "$conf" 2>/dev/null)" != "$wanted" ]; then
    printf '%s\n' "$wanted" > "$conf"
    if mariadb-admin ping >/dev/null 2>&1; then
        mariadb-admin shutdown
    fi
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb-admin ping >/dev/null

mariadb < "$here/mariadb-init.sql"
echo "mariadb: ready on 127.0.0.1:3306"
