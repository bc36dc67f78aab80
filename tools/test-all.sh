#!/usr/bin/env bash
# The README's test command: builds the app and runs all tests on a clean checkout.
set -e
cd "$(dirname "$0")/.."
bash tools/setup.sh
python3 tools/prepare.py
mvn -B test
