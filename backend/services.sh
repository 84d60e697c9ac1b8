#!/usr/bin/env bash
# Local services for runs and tests: PostgreSQL, parse-server and the two stubs.
# Usage: services.sh install | start | stop | run CMD [ARGS...]
set -u
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
STUBS=$(dirname "$HERE")/stubs
STATE=$HERE/.run
PGBIN=${PGBIN:-/usr/lib/postgresql/15/bin}
PARSE_URL=http://127.0.0.1:1337/parse

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
# a zombie counts as gone (PID 1 here may reap late)
alive() { local s; s=$(ps -o stat= -p "$1" 2>/dev/null); [ -n "$s" ] && [ "${s#Z}" = "$s" ]; }

fail() { # fail MESSAGE [LOG...]
  echo "services.sh: $1" >&2; shift
  for f in "$@"; do [ -f "$f" ] && { echo "--- $f" >&2; tail -n 30 "$f" >&2; }; done
  stop; exit 1
}

spawn() { # spawn NAME DIR: node index.js in the background
  (cd "$2" && exec node index.js) </dev/null >"$STATE/$1.log" 2>&1 &
  echo $! >"$STATE/$1.pid"
}

wait_for() { # wait_for NAME CHECK...: up to 30 s
  local n=$1 pid; shift; pid=$(cat "$STATE/$n.pid")
  for _ in $(seq 60); do
    "$@" >/dev/null 2>&1 && return 0
    alive "$pid" || fail "$n exited during start" "$STATE/$n.log"
    sleep 0.5
  done
  fail "$n did not answer within 30 s" "$STATE/$n.log"
}
parse_up() { curl -sf -m 2 --noproxy '*' "$PARSE_URL/health" | grep -q '"ok"'; }
status_up() { curl -s -m 2 --noproxy '*' -o /dev/null http://127.0.0.1:8123/; }
games_up() { [ "$(grep -c 'stub on' "$STATE/game-servers.log")" = 3 ]; }

start_pg() {
  local d; d=$(mktemp -d /tmp/serverlist-pg.XXXXXX) || fail "mktemp failed"
  echo "$d" >"$STATE/pg.dir"
  [ "$(id -u)" = 0 ] && chown postgres: "$d"
  as_pg "$PGBIN/initdb" -D "$d/data" -A trust -U postgres >"$STATE/postgres.log" 2>&1 &&
    as_pg "$PGBIN/pg_ctl" -D "$d/data" -w -t 30 -o "-p 55432 -c listen_addresses=127.0.0.1 -k $d" \
      start >>"$STATE/postgres.log" 2>&1 &&
    as_pg "$PGBIN/createdb" -h 127.0.0.1 -p 55432 -U postgres serverlist >>"$STATE/postgres.log" 2>&1 ||
    fail "PostgreSQL did not start" "$STATE/postgres.log"
}

seed() { # POST each object of data/<Class>.json with the master key, in file order
  node - "$HERE/data" "$PARSE_URL" >"$STATE/seed.log" 2>&1 <<'EOF'
const fs = require('fs');
const [dir, url] = process.argv.slice(2);
const headers = { 'X-Parse-Application-Id': 'serverlistformcpe',
  'X-Parse-Master-Key': 'serverlistformcpe-master', 'Content-Type': 'application/json' };
(async () => {
  for (const file of fs.readdirSync(dir).filter((f) => f.endsWith('.json'))) {
    const cls = file.slice(0, -5);
    for (const row of JSON.parse(fs.readFileSync(dir + '/' + file, 'utf8'))) {
      const res = await fetch(url + '/classes/' + cls, { method: 'POST', headers, body: JSON.stringify(row) });
      if (res.status !== 201) throw new Error(cls + ': HTTP ' + res.status + ' ' + (await res.text()));
    }
  }
})().catch((e) => { console.error(e.message); process.exit(1); });
EOF
}

start() {
  stop
  mkdir -p "$STATE" && rm -f "$STATE"/*.log
  [ -d "$HERE/node_modules" ] && [ -d "$STUBS/status-service/node_modules" ] ||
    fail "dependencies missing: run 'bash $HERE/services.sh install' first"
  for p in 55432 1337 8123; do
    (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null && fail "port 127.0.0.1:$p is already in use"
  done
  start_pg
  spawn parse "$HERE"
  spawn status-service "$STUBS/status-service"
  spawn game-servers "$STUBS/game-servers"
  wait_for parse parse_up
  wait_for status-service status_up
  wait_for game-servers games_up
  seed || fail "seeding failed" "$STATE/seed.log" "$STATE/parse.log"
  echo "services up: $PARSE_URL, status 127.0.0.1:8123, game servers 127.0.0.1:19132-19134, logs in $STATE"
}

stop() { # stop what the state dir records; fine when nothing runs
  local f pid d
  for f in "$STATE"/*.pid; do
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    if alive "$pid" && [ "$(ps -o comm= -p "$pid")" = node ]; then
      kill "$pid" 2>/dev/null
      for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
      alive "$pid" && kill -9 "$pid"
    fi
    rm -f "$f"
  done
  [ -f "$STATE/pg.dir" ] || return 0
  d=$(cat "$STATE/pg.dir")
  if [ -f "$d/data/postmaster.pid" ]; then
    as_pg "$PGBIN/pg_ctl" -D "$d/data" -m fast -w stop >/dev/null 2>&1 ||
      as_pg "$PGBIN/pg_ctl" -D "$d/data" -m immediate -w stop >/dev/null 2>&1
  fi
  case "$d" in /tmp/serverlist-pg.*) rm -rf "$d" ;; esac
  rm -f "$STATE/pg.dir"
}

case "${1:-}" in
  install) (cd "$HERE" && npm ci --no-audit --no-fund) && (cd "$STUBS/status-service" && npm ci --no-audit --no-fund) ;;
  start) start ;;
  stop) stop ;;
  run)
    shift
    [ $# -gt 0 ] || { echo "usage: $0 run CMD [ARGS...]" >&2; exit 2; }
    start
    trap stop EXIT
    trap 'exit 130' INT
    trap 'exit 143' TERM
    "$@"
    exit $? ;;
  *) echo "usage: $0 install | start | stop | run CMD [ARGS...]" >&2; exit 2 ;;
esac
