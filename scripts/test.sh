#!/usr/bin/env bash
# Builds the project and runs every test: installs and starts what the tests need, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

# SNMP agent (snmp tests): Debian's snmpd on 127.0.0.1:161 with the project's scripts/snmpd.conf, restarted cleanly
command -v snmpd >/dev/null 2>&1 || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y snmpd; }
SNMPD_PID=/tmp/valtarex-snmpd.pid
OLD_PID=$(cat "$SNMPD_PID" 2>/dev/null || true)
if [ -n "$OLD_PID" ] && kill "$OLD_PID" 2>/dev/null; then
  while kill -0 "$OLD_PID" 2>/dev/null; do sleep 0.2; done
fi
/usr/sbin/snmpd -C -c "$PWD/scripts/snmpd.conf" -p "$SNMPD_PID" -Lf /tmp/valtarex-snmpd.log -I -smux

mvn -B test "$@"
