#!/usr/bin/env bash
# Starts the mod through the stand-in launcher with a session script:  ./run.sh SESSIONFILE
# Builds first (mvn package at the root) when a source or pom is newer than the last build.
# The game directory is ./run unless JAVA_OPTS says otherwise (e.g. JAVA_OPTS=-Dstandin.gameDir=/tmp/g).
set -euo pipefail
if [ $# -ne 1 ]; then
    echo "usage: $0 SESSIONFILE" >&2
    exit 2
fi
root=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
cpfile=$root/001_dbtools/target/run.classpath
if [ ! -f "$cpfile" ] || [ -n "$(find "$root/pom.xml" "$root/stubs" "$root/001_dbtools/pom.xml" "$root/001_dbtools/src/main" \
        -newer "$cpfile" -not -path '*/target/*' -print -quit)" ]; then
    (cd "$root" && mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/run.classpath) >&2
fi
# shellcheck disable=SC2086
exec java -Dstandin.gameDir=run ${JAVA_OPTS:-} -cp "$root/001_dbtools/target/classes:$(cat "$cpfile")" standin.Launcher "$1"
