#!/usr/bin/env bash
# Runs CMD with the stand-in servers (tests and runs): starts them unless they already run, runs
# CMD, stops them only if this script started them, exits with CMD's code.
# Usage: stubs/with-stubs.sh CMD [ARGS...]
D="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
P="$D/.run/pid"
before=0
[ -f "$P" ] && kill -0 "$(cat "$P")" 2>/dev/null && before=1
"$D/start.sh" >&2 || exit 1
started=0
[ "$before" = 0 ] && [ -f "$P" ] && started=1
"$@"
rc=$?
[ "$started" = 1 ] && "$D/stop.sh"
exit "$rc"
