#!/bin/sh
# Starts the game server's stand-in (stubs/GameServer.java) on port 8088, then the game window in MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java stubs/GameServer.java 8088 &
trap 'kill $!' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 240 320 GameMIDlet --propertiesjad kop.jad
