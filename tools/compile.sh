#!/usr/bin/env bash
# Developer helper: compiles main and test code into a private build folder (/tmp/build-<name>)
# so that several people can compile the same tree at once. Prints the compiler's errors.
name=${1:-dev}
cd "$(dirname "$0")/.."
flock /tmp/prepare.lock python3 tools/prepare.py > /tmp/prepare-$name.log 2>&1 || { grep -iE 'error|warning: ' /tmp/prepare-$name.log | grep -v libpng | head -60; echo "aapt/prepare FAILED (full log /tmp/prepare-$name.log)"; exit 1; }
mvn -o -q -DbuildDir=/tmp/build-$name test-compile > /tmp/build-$name.log 2>&1
rc=$?
grep -E '^\[ERROR\]|^e: |error:' /tmp/build-$name.log | grep -v 'Failed to execute goal\|To see the full\|Re-run Maven\|For more information\|Help 1\|^\[ERROR\] *$' | sed 's#file:///work/main/##; s#/work/main/##' | head -${2:-400}
[ $rc = 0 ] && echo "COMPILE OK" || echo "COMPILE FAILED (full log /tmp/build-$name.log)"
