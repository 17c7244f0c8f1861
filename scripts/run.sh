#!/usr/bin/env bash
# Builds the project and runs one of its main classes with Temurin 25, in the caller's folder: run.sh CLASS [ARGS...]
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
(cd "$top" && mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
exec java -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" "$@"
