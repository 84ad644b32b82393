#!/usr/bin/env bash
# Replacement back end: stops what stubs/start.sh started (the back end by its pid file, then prosody).
cd "$(dirname "$0")/.."
export ARGO_PROSODY_DIR=${ARGO_PROSODY_DIR:-/tmp/argo-prosody}
OUT=${ARGO_BACKEND_DIR:-/tmp/argo-backend}
if [ -f "$OUT/backend.pid" ]; then
  PID=$(cat "$OUT/backend.pid")
  kill "$PID" 2>/dev/null
  for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
  rm -f "$OUT/backend.pid"
fi
prosodyctl --config "$PWD/stubs/prosody/prosody.cfg.lua" stop >/dev/null 2>&1
exit 0
