#!/usr/bin/env bash
# Private MariaDB server for this project. Usage: scripts/db.sh [start|stop|reset]
set -e
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DIR="${DB_DIR:-$ROOT/.mariadb}"
DATA="$DIR/data"
SOCK="$DIR/mysqld.sock"
PIDF="$DIR/mysqld.pid"
LOG="$DIR/mysqld.log"
PORT="${DB_PORT:-3307}"
DB="${DB_NAME:-dbw6000}"
SQL="$ROOT/src/main/resources/db"

find_bin() { for b in "$@"; do p="$(command -v "$b" 2>/dev/null || true)"; [ -z "$p" ] && [ -x "/usr/sbin/$b" ] && p="/usr/sbin/$b"; [ -n "$p" ] && { echo "$p"; return 0; }; done; return 1; }

install_server() {
  if ! find_bin mariadbd mysqld >/dev/null || ! find_bin mariadb mysql >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y mariadb-server mariadb-client
  fi
}

cli() { "$(find_bin mariadb mysql)" --no-defaults --protocol=socket -S "$SOCK" -uroot "$@"; }
ping_ok() { "$(find_bin mariadb-admin mysqladmin)" --no-defaults --protocol=socket -S "$SOCK" -uroot ping >/dev/null 2>&1; }
running() { [ -f "$PIDF" ] && kill -0 "$(cat "$PIDF")" 2>/dev/null; }

start() {
  install_server
  mkdir -p "$DIR"
  ping_ok && return 0
  if ! running; then
    if [ ! -d "$DATA/mysql" ]; then
      "$(find_bin mariadb-install-db mysql_install_db)" --no-defaults --user=root --datadir="$DATA" \
        --auth-root-authentication-method=socket --skip-test-db >"$DIR/install.log" 2>&1 \
        || { cat "$DIR/install.log"; exit 1; }
    fi
    nohup "$(find_bin mariadbd mysqld)" --no-defaults --user=root --datadir="$DATA" \
      --bind-address=127.0.0.1 --port="$PORT" --socket="$SOCK" --pid-file="$PIDF" \
      --log-error="$LOG" --lower_case_table_names=1 \
      --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
      --skip-log-bin >/dev/null 2>&1 &
  fi
  for _ in $(seq 1 60); do ping_ok && return 0; sleep 1; done
  echo "MariaDB did not start, see $LOG" >&2; tail -20 "$LOG" >&2 || true; exit 1
}

create_db() {
  cli -e "CREATE DATABASE $DB CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci"
  if ! { cli "$DB" <"$SQL/schema.sql" && cli "$DB" <"$SQL/seed.sql"; }; then
    cli -e "DROP DATABASE IF EXISTS $DB"; echo "Loading schema/seed failed" >&2; exit 1
  fi
  cli -e "CREATE USER IF NOT EXISTS '$DB'@'127.0.0.1' IDENTIFIED BY '$DB';
    CREATE USER IF NOT EXISTS '$DB'@'localhost' IDENTIFIED BY '$DB';
    GRANT ALL PRIVILEGES ON $DB.* TO '$DB'@'127.0.0.1';
    GRANT ALL PRIVILEGES ON $DB.* TO '$DB'@'localhost';
    FLUSH PRIVILEGES;"
}

db_exists() { [ -n "$(cli -N -e "SHOW DATABASES LIKE '$DB'")" ]; }

case "${1:-start}" in
  start)
    start
    db_exists || create_db
    echo "MariaDB on 127.0.0.1:$PORT, database $DB"
    ;;
  stop)
    if running; then
      pid="$(cat "$PIDF")"
      ping_ok && "$(find_bin mariadb-admin mysqladmin)" --no-defaults --protocol=socket -S "$SOCK" -uroot shutdown || kill "$pid"
      for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    fi
    echo "MariaDB stopped"
    ;;
  reset)
    start
    cli -e "DROP DATABASE IF EXISTS $DB"
    create_db
    echo "Database $DB recreated"
    ;;
  *) echo "usage: $0 [start|stop|reset]" >&2; exit 2 ;;
esac
