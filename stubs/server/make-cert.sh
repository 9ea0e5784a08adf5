#!/bin/sh
# Usage: make-cert.sh OUTDIR -> OUTDIR/stub-keystore.p12 (the stub server's key) and
# OUTDIR/stub-truststore.p12 (for -Djavax.net.ssl.trustStore); password changeit; SANs from ./hosts.
set -e
out=${1:?usage: make-cert.sh OUTDIR}
here=$(dirname "$0")
[ -f "$out/stub-truststore.p12" ] && [ "$out/stub-truststore.p12" -nt "$here/hosts" ] && exit 0
mkdir -p "$out"
rm -f "$out/stub-keystore.p12" "$out/stub-truststore.p12" "$out/stub.cer"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", n++ ? "," : "", $i }' "$here/hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver \
	-ext "san=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$out/stub-keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/stub-keystore.p12" -storepass changeit -file "$out/stub.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -storetype PKCS12 \
	-keystore "$out/stub-truststore.p12" -storepass changeit
rm -f "$out/stub.cer"
