#!/usr/bin/env bash
# Builds the game and runs it in MicroEmulator's window on the large 240x320 device.
# Extra arguments go to MicroEmulator (e.g. --rms memory).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml "$@" CMIDlet
