#!/usr/bin/env bash
# Builds the plugin, puts its jar into plugins/ and starts the stand-in proxy of stubs/ on it (README: input lines).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=compile >&2
mkdir -p plugins
cp target/ForineResourcepacks.jar plugins/
exec java -cp "target/ForineResourcepacks-proxy.jar:$(cat target/classpath)" net.md_5.bungee.BungeeCord
