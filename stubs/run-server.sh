#!/bin/bash
# Starts the stand-in server (stubs/server/StandInServer.java) in the foreground on port 443 (or
# the port given), with the data in stubs/server/data.json. Stop it with Ctrl-C or by killing its
# process id. The app reaches it through -Djdk.net.hosts.file=stubs/hosts and a trust store of
# target/stub-server/stand-in.p12 (password stand-in).
set -e
cd "$(dirname "$0")/.."
bash stubs/server/prepare.sh
exec java -cp target/stub-server:target/stub-server/gson.jar StandInServer stubs/server/data.json target/stub-server/stand-in.p12 stand-in "${1:-443}"
