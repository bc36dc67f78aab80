#!/usr/bin/env bash
# The README's start command: starts the stand-in API server on 127.0.0.1, points the app at it,
# launches the launcher activity under Robolectric, prints the screen's texts and saves a PNG.
set -e
cd "$(dirname "$0")/.."
bash tools/setup.sh
python3 tools/prepare.py > target/prepare.log
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
