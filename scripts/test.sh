#!/usr/bin/env bash
# Builds the project and runs every test: installs and starts what the tests need, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

# IPv6Socket's fallback test: interface vtx6 holding a ULA address (fd00::/8) that ends in the interface's
# MAC tail. The dummy type where the kernel has it, else ifb (nothing leaves either); as root only, else it skips.
if [ "$(id -u)" = 0 ]; then
  command -v ip >/dev/null || { apt-get update -q && apt-get install -y -q iproute2; }
  ip link show vtx6 >/dev/null 2>&1 || ip link add vtx6 type dummy 2>/dev/null || ip link add vtx6 type ifb || true
  if [ -e /sys/class/net/vtx6/address ]; then
    tail=$(printf '%x' "0x$(awk -F: '{print $5 $6}' /sys/class/net/vtx6/address)")
    ip -6 addr show dev vtx6 | grep -q "fd7a:7478::$tail/" || ip -6 addr add "fd7a:7478::$tail/64" dev vtx6 nodad || true
    ip link set vtx6 up || true
  fi
fi

mvn -B test "$@"
