#!/usr/bin/env bash
# A plain stand-in for the relay and the game server's plugin, which run elsewhere. This starts it
# from the project's build: it prints the config map NyxWatch.start takes as one line of JSON on
# standard output, then reads what you type (one a line; `help` lists it). Options go to
# RelayStandInMain: [--host 127.0.0.1] [--port 0] [--pairing file.json] [--url-host 10.0.2.2]
# [--name "Server name"] [--role owner|admin|moderator]. BUILD_DIR picks the build directory.
set -euo pipefail
cd "$(dirname "$0")/../.."
build="${BUILD_DIR:-target}"
case "$build" in /*) ;; *) build="$PWD/$build" ;; esac
mvn -q -B compile -Dbuild.dir="$build" </dev/null >&2
mvn -q -B dependency:build-classpath -Dbuild.dir="$build" -Dmdep.outputFile="$build/relay-cp.txt" \
  -DincludeScope=compile -DexcludeArtifactIds=android-all </dev/null >&2
# org.json comes from Robolectric's android-all (the runtime one, built for Java 17).
json_jar=$(ls "$build"/robolectric-deps/android-all-*.jar | head -n 1)
exec java -cp "$build/classes:$(cat "$build/relay-cp.txt"):$json_jar" dev.luna.relaystandin.RelayStandInMain "$@"
