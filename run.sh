#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, with the score server stand-in (stubs/scoreserver) on the port that
# game.jad's pg_url names, keeping its names and scores in scoreserver.txt across runs. Builds the MIDlet first.
set -eu
cd "$(dirname "$0")"
emu="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
mvn -q package -DskipTests
port=$(sed -n 's/^pg_url: *[^:]*:\([0-9]*\).*/\1/p' game.jad)
java -cp target/classes scoreserver.ScoreServer "$port" scoreserver.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "$emu:target/game.jar" org.microemu.app.Main --propertiesjad game.jad game.GameMIDlet
