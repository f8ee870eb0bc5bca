#!/usr/bin/env bash
# The start: builds what the app needs and runs it under Robolectric from ChatActivity, reading a
# person's steps from standard input (see README). GATEWAY points the update check at the gateway.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Pstart test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/start.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Druslan.update.url="${GATEWAY:-http://127.0.0.1:8099}/version.json" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" team.ruslan.app.Start
