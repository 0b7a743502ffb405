#!/usr/bin/env bash
# Starts and stops the stand-in servers (standins.py) on this machine, with a certificate for
# facebook.com made at run time and the hosts file that points the app's host names here; the test
# JVM reads both from target/stand-ins (see pom.xml).
#   stand-ins.sh start | stop | run COMMAND...   (run: start, run the command, stop, its exit code)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state="$here/../target/stand-ins"

start() {
    mkdir -p "$state"
    if [ ! -f "$state/trust.p12" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=facebook.com \
            -addext subjectAltName=DNS:facebook.com,DNS:*.facebook.com \
            -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
        keytool -importcert -noprompt -alias standin -file "$state/cert.pem" \
            -keystore "$state/trust.p12" -storetype PKCS12 -storepass standin >/dev/null 2>&1
    fi
    echo "127.0.0.1 localhost $(hostname) facebook.com www.facebook.com m.facebook.com mbasic.facebook.com www.promo.example" > "$state/hosts"
    [ -f "$state/friends.txt" ] || cp "$here/friends.txt" "$state/friends.txt"
    stop
    python3 "$here/standins.py" "$state" >"$state/log" 2>&1 </dev/null & echo $! > "$state/pid"
    for _ in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && return 0
        sleep 0.1
    done
    echo "stand-ins did not start" >&2; return 1
}

stop() {
    if [ -f "$state/pid" ]; then
        pid=$(cat "$state/pid"); rm -f "$state/pid"
        kill "$pid" 2>/dev/null || true
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run) shift; start; rc=0; "$@" || rc=$?; stop; exit $rc ;;
    *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
