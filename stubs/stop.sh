#!/usr/bin/env bash
# Stops the stand-in servers (tests and runs) that stubs/start.sh started. Usage: stubs/stop.sh
set -uo pipefail
R="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/.run"
[ -f "$R/pid" ] || exit 0
pid="$(cat "$R/pid")"
kill "$pid" 2>/dev/null
for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null
rm -f "$R/pid"
exit 0
