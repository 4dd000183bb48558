#!/usr/bin/env bash
# Builds the app and runs one of its programs with the settings that point the app's export origin
# at the local stand-in server:
#   bash stubs/run.sh start                            the app under Robolectric, calls on stdin
#   bash stubs/run.sh export-server <folder> <token>   the export server stand-in
set -e
cd "$(dirname "$0")/.."
case "$1" in
  start) main=com.ralderen.app.standin.AppStartKt ;;
  export-server) main=com.ralderen.app.standin.ExportServer ;;
  *) echo "usage: $0 start | export-server <folder> <token>" >&2; exit 2 ;;
esac
shift
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/export-server/hosts \
  -Djavax.net.ssl.trustStore=stubs/export-server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" "$main" "$@"
