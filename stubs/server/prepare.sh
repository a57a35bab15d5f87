#!/bin/bash
# Prepares the stand-in server under target/stub-server (not committed): a PKCS12 key store whose
# certificate names every host in stubs/hosts (the server serves with it, the tests trust it), a
# copy of gson, and the compiled server. Each step runs only when its output is missing or stale.
# Usage: stubs/server/prepare.sh [path to gson-2.10.1.jar]
set -e
cd "$(dirname "$0")/../.."
out=target/stub-server
gson=${1:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}
mkdir -p $out
if [ ! $out/stand-in.p12 -nt stubs/hosts ]; then
    rm -f $out/stand-in.p12
    san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in server" \
        -ext "SAN=$san" -storetype PKCS12 -keystore $out/stand-in.p12 -storepass stand-in -keypass stand-in
    # the same certificate once more as a trusted entry, for trust managers that read only those
    keytool -exportcert -rfc -alias stand-in -keystore $out/stand-in.p12 -storepass stand-in -file $out/stand-in.crt
    keytool -importcert -noprompt -alias stand-in-ca -file $out/stand-in.crt -keystore $out/stand-in.p12 -storepass stand-in
fi
[ $out/gson.jar -nt "$gson" ] || cp "$gson" $out/gson.jar
[ $out/StandInServer.class -nt stubs/server/StandInServer.java ] || javac -d $out -cp $out/gson.jar stubs/server/StandInServer.java
