#!/usr/bin/env bash
# Builds the library and runs the example examples/Adsap2AuthorizeExample.java with the given arguments.
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash scripts/run.sh examples/Adsap2AuthorizeExample.java "$@"
