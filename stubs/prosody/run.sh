#!/usr/bin/env bash
# Starts (start) or stops (stop) Debian's prosody as the app's XMPP server on loopback, from the config
# template and mod_app_ext.lua beside this script. start prints the data dir, where accounts are
# <data>/dalmemex%2ecom/accounts/<user>.dat. Env: STUB_PROSODY_DIR (run dir, default target/prosody),
# STUB_PROSODY_PORT (c2s, 5222), STUB_PROSODY_COMPONENT_PORT (5347), STUB_PROSODY_SECRET (component secret).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${STUB_PROSODY_DIR:-$here/../../target/prosody}"
mkdir -p "$run/data" "$run/certs"
run="$(cd "$run" && pwd)"
port="${STUB_PROSODY_PORT:-5222}"
pidfile="$run/prosody.pid"
alive() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

case "${1:-}" in
start)
  if ! alive; then
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port is taken by another server" >&2; exit 1; fi
    sed -e "s|@RUN@|$run|g" -e "s|@DATA@|$run/data|g" -e "s|@MODULES@|$here|g" \
        -e "s|@C2S_PORT@|$port|g" -e "s|@COMPONENT_PORT@|${STUB_PROSODY_COMPONENT_PORT:-5347}|g" \
        -e "s|@SECRET@|${STUB_PROSODY_SECRET:-dalmemex-stub-secret}|g" \
        "$here/prosody.cfg.lua.tmpl" > "$run/prosody.cfg.lua"
    rm -f "$pidfile"
    nohup /usr/bin/prosody --config "$run/prosody.cfg.lua" -F > "$run/console.log" 2>&1 &
    echo $! > "$pidfile"
    up=""
    for _ in $(seq 100); do
      (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && { up=1; break; }
      kill -0 "$(cat "$pidfile")" 2>/dev/null || break
      sleep 0.1
    done
    if [ -z "$up" ]; then
      echo "prosody did not answer on port $port; see $run" >&2
      cat "$run/console.log" >&2
      kill "$(cat "$pidfile")" 2>/dev/null || true
      exit 1
    fi
  fi
  echo "$run/data"
  ;;
stop)
  if alive; then
    pid="$(cat "$pidfile")"
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$pidfile"
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac
