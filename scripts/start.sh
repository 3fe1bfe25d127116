#!/usr/bin/env bash
# Builds the app and starts it under Robolectric with the example JavaScript side reading standard
# input (see README). Build output goes to stderr; the session's lines go to stdout.
set -e
cd "$(dirname "$0")/.."
bash scripts/deps.sh >&2
mvn -B -q test-compile </dev/null >&2
deps=target/robolectric-deps
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true -Drobolectric.dependency.dir=$deps \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):$deps/monitor-classes.jar:$deps/android-all-15-robolectric-14663667-2.jar" \
  dev.luna.example.ExampleSession
