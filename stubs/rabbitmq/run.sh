#!/usr/bin/env bash
# Starts (start) or stops (stop) Debian's rabbitmq-server as the news broker on loopback (AMQP on
# 127.0.0.1:5672, no plugins), with the vhost `news`, its users and the channels' fanout exchanges of
# definitions.json (the app's user dalmemex-news, res/values/news.xml; the publisher news-publisher).
# Env: STUB_RABBITMQ_DIR (run dir, default target/rabbitmq), STUB_RABBITMQ_PORT (5672).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${STUB_RABBITMQ_DIR:-$here/../../target/rabbitmq}"
mkdir -p "$run"
run="$(cd "$run" && pwd)"
port="${STUB_RABBITMQ_PORT:-5672}"
pidfile="$run/rabbitmq.pid"
alive() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
export HOME="$run" RABBITMQ_NODENAME="news@localhost" RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 RABBITMQ_NODE_PORT="$port" \
  RABBITMQ_DIST_PORT=$((port + 20000)) ERL_EPMD_ADDRESS=127.0.0.1 RABBITMQ_MNESIA_BASE="$run/mnesia" \
  RABBITMQ_LOG_BASE="$run/log" RABBITMQ_CONFIG_FILE="$run/rabbitmq" RABBITMQ_ENABLED_PLUGINS_FILE="$run/enabled_plugins" \
  RABBITMQ_PID_FILE="$run/beam.pid"

case "${1:-}" in
start)
  if ! alive; then
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port is taken by another server" >&2; exit 1; fi
    rm -rf "$run/mnesia"   # a fresh broker each start: the vhost, users and exchanges of definitions.json
    printf 'load_definitions = %s/definitions.json\nloopback_users = none\n' "$here" > "$run/rabbitmq.conf"
    echo '[].' > "$run/enabled_plugins"
    nohup /usr/lib/rabbitmq/bin/rabbitmq-server > "$run/console.log" 2>&1 &
    echo $! > "$pidfile"
    up=""
    for _ in $(seq 600); do
      (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && { up=1; break; }
      kill -0 "$(cat "$pidfile")" 2>/dev/null || break
      sleep 0.1
    done
    if [ -z "$up" ]; then
      echo "rabbitmq-server did not answer on port $port; see $run" >&2
      cat "$run/console.log" >&2
      kill "$(cat "$pidfile")" 2>/dev/null || true
      exit 1
    fi
  fi
  ;;
stop)
  if alive; then
    /usr/lib/rabbitmq/bin/rabbitmqctl -q stop >/dev/null 2>&1 || kill "$(cat "$pidfile")" 2>/dev/null || true
    for _ in $(seq 100); do kill -0 "$(cat "$pidfile")" 2>/dev/null || break; sleep 0.1; done
    epmd -kill >/dev/null 2>&1 || true   # only when no other Erlang node is registered
  fi
  rm -f "$pidfile"
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac
