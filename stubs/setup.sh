#!/bin/sh
# Stand-in of the app's backend, for running and testing here: makes the TLS files the stand-in
# servers use (target/standin/server.p12) and the trust store the app's JVM uses
# (target/standin/truststore.p12: the JDK's cacerts plus the server certificate). Password changeit.
# Idempotent: each file is made only when missing (the trust store also when the key is newer).
set -e
cd "$(dirname "$0")/.."
D=target/standin
mkdir -p "$D"

if [ ! -f "$D/server.p12" ]; then
  rm -f "$D/server.p12.tmp"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=outfits.example" \
    -ext "SAN=dns:www.outfits.example,dns:outfits.example,dns:cdn.outfits.example,dns:www.shop.example,dns:cdn.shop.example,dns:your-firebase-app.firebaseio.com,ip:127.0.0.1,ip:127.0.0.2" \
    -keystore "$D/server.p12.tmp" -storetype PKCS12 -storepass changeit -keypass changeit
  mv "$D/server.p12.tmp" "$D/server.p12"
fi

if [ ! -f "$D/server.crt" ] || [ "$D/server.p12" -nt "$D/server.crt" ]; then
  keytool -exportcert -rfc -alias standin -keystore "$D/server.p12" -storetype PKCS12 \
    -storepass changeit -file "$D/server.crt"
fi

if [ ! -f "$D/truststore.p12" ] || [ "$D/server.p12" -nt "$D/truststore.p12" ]; then
  KEYTOOL=$(readlink -f "$(command -v keytool)")
  CACERTS=$(dirname "$(dirname "$KEYTOOL")")/lib/security/cacerts
  [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/lib/security/cacerts" ] && CACERTS=$JAVA_HOME/lib/security/cacerts
  rm -f "$D/truststore.p12.tmp"
  keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
    -destkeystore "$D/truststore.p12.tmp" -deststoretype PKCS12 -deststorepass changeit \
    >"$D/truststore.log" 2>&1 || { cat "$D/truststore.log"; exit 1; }
  keytool -importcert -noprompt -alias standin -file "$D/server.crt" \
    -keystore "$D/truststore.p12.tmp" -storetype PKCS12 -storepass changeit \
    >>"$D/truststore.log" 2>&1 || { cat "$D/truststore.log"; exit 1; }
  mv "$D/truststore.p12.tmp" "$D/truststore.p12"
fi
