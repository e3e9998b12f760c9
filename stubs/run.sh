#!/bin/sh
# Stand-in for the outside servers BrataTor calls, for running it here without internet.
# Makes a self-signed certificate for the stood-in host names (stubs/server.p12) and a trust
# store holding it (stubs/truststore.p12) if missing, then:
#   stubs/run.sh [server] [httpsPort httpPort]  run the stand-in in the foreground (443/80, needs root)
#   stubs/run.sh start | stop                   run it in the background (log stubs/server.log)
#   stubs/run.sh opts                           print the JVM options that point the program at it
#   stubs/run.sh app [args]                     run the compiled program (target/classes) with them
set -e
D=$(cd "$(dirname "$0")" && pwd)
JDK=${STUB_JDK:-/usr/lib/jvm/temurin-25-jdk-amd64}
PASS=changeit
OPTS="-Djdk.net.hosts.file=$D/hosts -Djavax.net.ssl.trustStore=$D/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"

keys() {
  [ -f "$D/server.p12" ] && [ -f "$D/truststore.p12" ] && return
  rm -f "$D/server.p12" "$D/truststore.p12" "$D/server.crt"
  SAN=$(awk '/^127/ && $2 != "localhost" {printf "%sdns:%s", s, $2; s=","}' "$D/hosts")
  "$JDK/bin/keytool" -genkeypair -keystore "$D/server.p12" -storetype PKCS12 -storepass $PASS \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=BrataTor outside-server stand-in" -ext "SAN=$SAN"
  "$JDK/bin/keytool" -exportcert -keystore "$D/server.p12" -storepass $PASS -alias stub -rfc -file "$D/server.crt"
  "$JDK/bin/keytool" -importcert -noprompt -keystore "$D/truststore.p12" -storetype PKCS12 -storepass $PASS \
    -alias stub -file "$D/server.crt"
  rm -f "$D/server.crt"
}

server() {
  keys
  exec "$JDK/bin/java" -Dstub.keystore="$D/server.p12" -Dstub.password=$PASS "$D/OutsideServers.java" "$@"
}

case "$1" in
  ""|server) [ $# -gt 0 ] && shift; server "$@" ;;
  start) keys; "$0" server > "$D/server.log" 2>&1 & echo $! > "$D/server.pid"; sleep 3; cat "$D/server.log" ;;
  stop) kill "$(cat "$D/server.pid")" && rm -f "$D/server.pid" ;;
  opts) keys; echo "$OPTS" ;;
  app) keys; shift; T=$(mktemp)
    (cd "$D/.." && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$T" >/dev/null); CP=$(cat "$T"); rm -f "$T"
    MP=$(echo "$CP" | tr ':' '\n' | grep '/org/openjfx/.*-linux\.jar$' | paste -sd:)
    CP=$(echo "$CP" | tr ':' '\n' | grep -v '/org/openjfx/' | paste -sd:)
    exec "${JAVA_HOME:-$JDK}/bin/java" $OPTS --module-path "$MP" --add-modules javafx.controls,javafx.fxml \
      -cp "$D/../target/classes:$CP" de.bratator.BrataTor "$@" ;;
  *) echo "usage: $0 [server [httpsPort httpPort]] | start | stop | opts | app [args]" >&2; exit 2 ;;
esac
