#!/bin/sh
# Starts the update-server stand-in (UpdateServer.java) in the background on 127.0.0.1.
#
#   start.sh [port] [file] [version_code] [version_name]   start (port default 18090;
#                                                          no file: a dummy file is generated)
#   start.sh stop                                          stop it
#
# State (pid file, log, dummy file) lives in a temp dir; its path is stored next to the pid file.
set -eu

HERE=$(cd "$(dirname "$0")" && pwd)
PID_FILE="${UPDATE_STUB_PID_FILE:-${TMPDIR:-/tmp}/update-stub-$(id -u).pid}"

is_ours() {  # pid -> true if it is our server process
    ps -p "$1" -o args= 2>/dev/null | grep -q 'UpdateServer\.java'
}

if [ "${1:-}" = "stop" ]; then
    if [ ! -f "$PID_FILE" ]; then echo "not running (no $PID_FILE)"; exit 0; fi
    pid=$(sed -n 1p "$PID_FILE"); dir=$(sed -n 2p "$PID_FILE")
    if [ -n "$pid" ] && is_ours "$pid"; then
        kill "$pid"
        i=0; while is_ours "$pid" && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
        if is_ours "$pid"; then kill -9 "$pid"; fi
        echo "stopped pid $pid"
    else
        echo "pid ${pid:-?} is not running; removing stale pid file"
    fi
    case "$dir" in "${TMPDIR:-/tmp}"/update-stub.*) rm -rf "$dir" ;; esac
    rm -f "$PID_FILE"
    exit 0
fi

PORT="${1:-18090}"
FILE="${2:-}"
VCODE="${3:-5}"
VNAME="${4:-0.2.3}"

if [ -f "$PID_FILE" ] && is_ours "$(sed -n 1p "$PID_FILE")"; then
    echo "already running (pid $(sed -n 1p "$PID_FILE")); run: $0 stop" >&2
    exit 1
fi

DIR=$(mktemp -d "${TMPDIR:-/tmp}/update-stub.XXXXXX")
if [ -z "$FILE" ]; then
    FILE="$DIR/dummy.apk"
    head -c 262144 /dev/urandom > "$FILE"
    echo "no file given; generated dummy file $FILE (not a real APK)"
fi

java "$HERE/UpdateServer.java" "$PORT" "$FILE" "$VCODE" "$VNAME" \
    < /dev/null > "$DIR/server.log" 2>&1 &
PID=$!
printf '%s\n%s\n' "$PID" "$DIR" > "$PID_FILE"

URL="http://127.0.0.1:$PORT/api/app/version"
i=0
until curl -fsS -o /dev/null "$URL" 2>/dev/null; do
    if ! kill -0 "$PID" 2>/dev/null || [ $i -ge 150 ]; then
        echo "server did not come up; log:" >&2
        cat "$DIR/server.log" >&2
        kill "$PID" 2>/dev/null || true
        rm -f "$PID_FILE"; rm -rf "$DIR"
        exit 1
    fi
    sleep 0.2; i=$((i + 1))
done

echo "update stand-in running (pid $PID, log $DIR/server.log, pid file $PID_FILE)"
echo "endpoint: $URL  (start the app with -Dprobe.update.endpoint=$URL, see README)"
echo "on a device or emulator first run: adb reverse tcp:$PORT tcp:$PORT"
echo "stop with: $0 stop"
