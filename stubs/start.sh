#!/usr/bin/env bash
# Starts the stand-in servers for tests and runs (stubs/server.js, HTTPS on 127.0.0.1:443) in the
# background. Makes once, in stubs/.run/: key + self-signed certificate for every served host,
# truststore.p12 (PKCS12, password changeit) and the hosts file for -Djdk.net.hosts.file.
# Idempotent: a healthy running stand-in is left as it is. Usage: stubs/start.sh
set -euo pipefail
D="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
R="$D/.run"
mkdir -p "$R"
exec 9>"$R/start.lock"
flock 9
health() { curl -sf --max-time 3 --resolve stub-control.example:443:127.0.0.1 --cacert "$R/cert.pem" https://stub-control.example/health >/dev/null 2>&1; }
alive() { [ -f "$R/pid" ] && kill -0 "$(cat "$R/pid")" 2>/dev/null; }
[ -f "$R/cert.pem" ] && health && exit 0

# A stand-in started from another copy of the tree: share its certificate instead of a second server.
other="$(curl -skf --max-time 3 --resolve stub-control.example:443:127.0.0.1 https://stub-control.example/health 2>/dev/null \
    | sed -n 's/.*"run":"\([^"]*\)".*/\1/p')" || true
if [ -n "$other" ] && [ "$other" != "$R" ] && [ -f "$other/truststore.p12" ]; then
    cp "$other/cert.pem" "$other/key.pem" "$other/truststore.p12" "$other/hosts" "$R/"
    health && { echo "stand-in from $other already running"; exit 0; }
fi

[ -d "$D/node_modules/@noble/curves" ] || (cd "$D" && npm ci --no-audit --no-fund >&2)
line="127.0.0.1 $(node "$D/server.js" --hosts)"
# The JVM resolves only what this file lists, so the machine's own names are kept too.
hosts="$(printf '%s\n127.0.0.1 localhost %s' "$line" "$(hostname)")"
if ! alive && { [ ! -f "$R/truststore.p12" ] || [ "$(cat "$R/hosts" 2>/dev/null)" != "$hosts" ]; }; then
    san="$(echo "$line" | cut -d' ' -f2- | tr ' ' '\n' | sed 's/^/DNS:/' | paste -sd, -)"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=galtelin stand-in" \
        -addext "subjectAltName=$san" -keyout "$R/key.pem" -out "$R/cert.pem" 2>/dev/null
    rm -f "$R/truststore.p12"
    keytool -importcert -noprompt -alias stubs -file "$R/cert.pem" -keystore "$R/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    echo "$hosts" > "$R/hosts"
fi

if ! alive; then
    nohup node "$D/server.js" >>"$R/server.log" 2>&1 </dev/null 9>&- &
    echo $! > "$R/pid"
fi
for _ in $(seq 1 "${STUB_START_TIMEOUT:-300}"); do
    health && { echo "stand-in running (pid $(cat "$R/pid"), log $R/server.log)"; exit 0; }
    alive || { echo "stand-in exited; end of $R/server.log:" >&2; tail -n 30 "$R/server.log" >&2; rm -f "$R/pid"; exit 1; }
    sleep 1
done
echo "stand-in did not answer in time; see $R/server.log" >&2
exit 1
