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
  # vtx6t: a tun interface, which has no MAC, holding a ULA address that the fallback passes over
  ip link show vtx6t >/dev/null 2>&1 || ip tuntap add dev vtx6t mode tun || true
  ip -6 addr show dev vtx6t 2>/dev/null | grep -q "fd7b:7478::1/" || ip -6 addr add fd7b:7478::1/64 dev vtx6t nodad || true
fi

# SSH server for SSHHelperTest: Debian's openssh-server on 127.0.0.1:2222 with an RSA host key made here.
SSHD_DIR=/tmp/valtarex-protocols-sshd
if [ ! -x /usr/sbin/sshd ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server
fi
mkdir -p "$SSHD_DIR" /run/sshd
if [ ! -f "$SSHD_DIR/ssh_host_rsa_key" ]; then
    rm -f "$SSHD_DIR/ssh_host_rsa_key.pub"
    ssh-keygen -q -t rsa -b 3072 -N '' -f "$SSHD_DIR/ssh_host_rsa_key"
    if [ -f "$SSHD_DIR/sshd.pid" ] && kill "$(cat "$SSHD_DIR/sshd.pid")" 2>/dev/null; then sleep 1; fi
fi
cat > "$SSHD_DIR/sshd_config" <<CONF
ListenAddress 127.0.0.1:2222
HostKey $SSHD_DIR/ssh_host_rsa_key
PidFile $SSHD_DIR/sshd.pid
UsePAM no
PasswordAuthentication no
KbdInteractiveAuthentication no
CONF
if ! { [ -f "$SSHD_DIR/sshd.pid" ] && kill -0 "$(cat "$SSHD_DIR/sshd.pid")" 2>/dev/null; }; then
    /usr/sbin/sshd -f "$SSHD_DIR/sshd_config"
fi

# SNMP agent (snmp tests): Debian's snmpd on 127.0.0.1:161 with the project's scripts/snmpd.conf, restarted cleanly
[ -x /usr/sbin/snmpd ] || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y snmpd; service snmpd stop || true; }
SNMPD_PID=/tmp/valtarex-snmpd.pid
OLD_PID=$(cat "$SNMPD_PID" 2>/dev/null || true)
if [ -n "$OLD_PID" ] && kill "$OLD_PID" 2>/dev/null; then
  while kill -0 "$OLD_PID" 2>/dev/null; do sleep 0.2; done
fi
/usr/sbin/snmpd -C -c "$PWD/scripts/snmpd.conf" -p "$SNMPD_PID" -Lf /tmp/valtarex-snmpd.log -I -smux

mvn -B test "$@"
