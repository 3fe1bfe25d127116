#!/usr/bin/env bash
# Builds the app and runs every test (Robolectric, SDK 35).
set -e
cd "$(dirname "$0")/.."
bash scripts/deps.sh
mvn -B --no-transfer-progress test "$@"
