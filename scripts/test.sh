#!/usr/bin/env bash
# Builds the project and runs every test: installs and starts what the tests need, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

mvn -B test "$@"
