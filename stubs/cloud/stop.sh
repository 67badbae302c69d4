#!/bin/bash
# Stand-in for the cloud media server used by the app's cloud relay (local tests only).
# Stops the nginx started by start.sh and removes its temp prefix dir.
set -u
STATE=${TMPDIR:-/tmp}/cloud-standin.prefix
[ -f "$STATE" ] || { echo "not running"; exit 0; }
PREFIX=$(cat "$STATE")
PID=$(cat "$PREFIX/nginx.pid" 2>/dev/null || true)
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
    kill -QUIT "$PID"
    for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$PID" 2>/dev/null && kill -TERM "$PID"
    for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    echo "stopped pid $PID"
else
    echo "not running"
fi
case "$PREFIX" in */cloud-standin.*) rm -rf "$PREFIX" ;; esac
rm -f "$STATE"
