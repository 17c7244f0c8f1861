#!/usr/bin/env bash
# Builds the project and runs every test: installs and starts what the tests need, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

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

mvn -B test "$@"
