#!/bin/bash
# Stand-in for the cloud media server used by the app's cloud relay (local tests only).
# Starts nginx (rtmp + stream modules) on 127.0.0.1 only:
#   19350 plain RTMP (app "live"), 19360 TLS -> 19350 (19361: TLS with a cert the app does not pin),
#   19080 HTTP /stat (XML).
# Usage: start.sh        start (prefix dir is a new temp dir, remembered in $STATE)
#        start.sh stop   stop it (same as stop.sh)
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${TMPDIR:-/tmp}/cloud-standin.prefix

if [ "${1:-}" = "stop" ]; then exec "$HERE/stop.sh"; fi

if [ -f "$STATE" ] && [ -f "$(cat "$STATE")/nginx.pid" ] && kill -0 "$(cat "$(cat "$STATE")/nginx.pid")" 2>/dev/null; then
    echo "already running, prefix $(cat "$STATE")"
else
    PREFIX=$(mktemp -d "${TMPDIR:-/tmp}/cloud-standin.XXXXXX")
    echo "$PREFIX" > "$STATE"
    setsid nginx -p "$PREFIX/" -c "$HERE/nginx.conf" -e "$PREFIX/error.log" \
        > "$PREFIX/stdout.log" 2>&1 < /dev/null &
    for port in 19350 19360 19361 19080; do
        for i in $(seq 1 100); do
            (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
            if [ "$i" = 100 ]; then
                echo "port $port not accepting; log:" >&2
                cat "$PREFIX/error.log" "$PREFIX/stdout.log" >&2 2>/dev/null
                "$HERE/stop.sh" >/dev/null 2>&1
                exit 1
            fi
            sleep 0.1
        done
    done
    echo "started, pid $(cat "$PREFIX/nginx.pid"), prefix $PREFIX"
fi
echo "App cloud relay URL: rtmps://localhost:19360"
echo "Plain RTMP:          rtmp://127.0.0.1:19350/live/test"
echo "Stats (XML):         http://127.0.0.1:19080/stat"
