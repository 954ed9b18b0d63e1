#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is absent, starts it and loads the schema.
set -e
cd "$(dirname "$0")/.."
if ! command -v mysqld >/dev/null 2>&1 && ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -u root < src/main/sql/schema.sql
