#!/usr/bin/env bash
# Developer helper: runs tests matching a pattern (e.g. 'cards.baranka.auth.*Test') in a private
# build folder. Usage: tools/test.sh <name> <pattern>
name=${1:-dev}; pattern=${2:-*Test}
cd "$(dirname "$0")/.."
flock /tmp/prepare.lock python3 tools/prepare.py > /tmp/prepare-$name.log 2>&1 || { tail -30 /tmp/prepare-$name.log; exit 1; }
mvn -o -DbuildDir=/tmp/build-$name test -Dtest="$pattern" -Dsurefire.failIfNoSpecifiedTests=false > /tmp/test-$name.log 2>&1
rc=$?
grep -E 'Tests run:|FAIL|ERROR\]|expected|Exception' /tmp/test-$name.log | head -80
echo "exit $rc (full log /tmp/test-$name.log; reports in /tmp/build-$name/surefire-reports)"
