#!/usr/bin/env bash
# Starts or stops the backend stand-in (server.py) on 127.0.0.1:80 (http) and :443 (https).
# start: makes the self-signed certificate for the app's six host names and the trust store that
# the app's JVM is given (run/truststore.p12, password changeit), then waits until it answers.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
hosts="ratings.example voting-service.example backend.example api.example app-backend.example toplist.example"

case "${1:-}" in
start)
    mkdir -p "$run"
    if [ ! -f "$run/truststore.p12" ]; then
        san=$(printf 'DNS:%s,' $hosts localhost)
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=ratings.example" \
            -addext "subjectAltName=${san%,}" -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
        keytool -importcert -noprompt -alias backend -file "$run/cert.pem" \
            -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
    fi
    "$0" stop >/dev/null 2>&1 || true
    nohup python3 "$here/server.py" >"$run/server.log" 2>&1 &
    echo $! >"$run/pid"
    for _ in $(seq 1 50); do
        if curl -sf --cacert "$run/cert.pem" --resolve ratings.example:443:127.0.0.1 \
            -d '{}' https://ratings.example/a_get_info.php >/dev/null 2>&1; then
            echo "backend stand-in answers on http://127.0.0.1:80 and https://127.0.0.1:443"
            exit 0
        fi
        sleep 0.2
    done
    cat "$run/server.log" >&2
    echo "backend stand-in did not answer" >&2
    exit 1
    ;;
stop)
    if [ -f "$run/pid" ]; then
        kill "$(cat "$run/pid")" 2>/dev/null || true
        rm -f "$run/pid"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
