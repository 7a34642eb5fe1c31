#!/usr/bin/env bash
# Builds the plugin, puts its jar into plugins/ and starts the stand-in proxy of stubs/ on it (README: input lines).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=compile >&2
mkdir -p plugins
cp target/ForineResourcepacks.jar plugins/
exec java -Dfile.encoding=UTF-8 -Dstdout.encoding=UTF-8 -Dstderr.encoding=UTF-8 \
    -Djava.util.logging.SimpleFormatter.format='[%4$s] %5$s%6$s%n' \
    -cp "target/ForineResourcepacks-proxy.jar:$(cat target/classpath)" net.md_5.bungee.BungeeCord
