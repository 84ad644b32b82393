#!/usr/bin/env bash
# Replacement back end: starts prosody (stubs/prosody) and the back end (stubs/backend) on 127.0.0.1 and waits
# until both answer. Does nothing for what is already running. Stop them with stubs/stop.sh.
# Build, log and pid of the back end go to $ARGO_BACKEND_DIR (default /tmp/argo-backend); prosody's data to
# $ARGO_PROSODY_DIR (default /tmp/argo-prosody).
set -euo pipefail
cd "$(dirname "$0")/.."
export ARGO_PROSODY_DIR=${ARGO_PROSODY_DIR:-/tmp/argo-prosody}
OUT=${ARGO_BACKEND_DIR:-/tmp/argo-backend}
CONF=$PWD/stubs/prosody/prosody.cfg.lua
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

mkdir -p "$ARGO_PROSODY_DIR" "$OUT"
up 5222 || prosodyctl --config "$CONF" start >/dev/null

if ! up 18080; then
  # Gson, Java-WebSocket and slf4j-api from the project's own dependencies (downloaded by Maven if need be).
  mvn -q -B dependency:build-classpath -Dmdep.outputFile="$OUT/all.cp" > "$OUT/mvn.log" 2>&1 || { cat "$OUT/mvn.log" >&2; exit 1; }
  CP=$(tr ':' '\n' < "$OUT/all.cp" | grep -E '/(gson|Java-WebSocket|slf4j-api|error_prone_annotations)-[^/]*\.jar$' | paste -sd:)
  rm -rf "$OUT/classes"
  javac -nowarn -d "$OUT/classes" -cp "$CP" stubs/backend/*.java
  nohup java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED -Dslf4j.internal.verbosity=ERROR -Dprosody.config="$CONF" \
    -cp "$OUT/classes:$CP" backend.Main stubs/backend/data.json > "$OUT/backend.log" 2>&1 &
  echo $! > "$OUT/backend.pid"
fi

for _ in $(seq 1 60); do
  up 18080 && up 5222 && up 18084 && exit 0
  sleep 0.5
done
echo "start.sh: the back end or prosody did not come up; see $OUT/backend.log and $ARGO_PROSODY_DIR/prosody.log" >&2
exit 1
