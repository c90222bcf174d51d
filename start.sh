#!/usr/bin/env bash
# Builds the MIDlet, starts the game server, billing portal and WAP gateway stand-ins (stubs/standin)
# on this machine and opens MainMidlet in MicroEmulator's window, under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${GAME_PORT:-8765}"
PROXY_PORT="${GATEWAY_PORT:-8766}"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile
java -cp "target/classes:$(cat target/classpath.txt)" standin.GameServer "$PORT" &
SERVER=$!
java -cp target/classes standin.Gateway "$PROXY_PORT" &
GATEWAY=$!
trap 'kill $SERVER $GATEWAY 2>/dev/null' EXIT
cat > target/game.jad <<JAD
MIDlet-1: Game,,MainMidlet
MIDlet-Name: Game
MIDlet-Vendor: Game
MIDlet-Version: 1.0.0
MIDlet-Jar-URL: game.jar
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
Game-Server: 127.0.0.1:$PORT
Game-Proxy: 127.0.0.1:$PROXY_PORT
JAD
RUN=(java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader relaxed \
    --appclasspath target/game.jar MainMidlet --propertiesjad target/game.jad)
if [ -n "${DISPLAY:-}" ]; then
    "${RUN[@]}"
else
    if ! command -v xvfb-run >/dev/null 2>&1 || ! fc-list :lang=zh | grep -q .; then
        apt-get update -qq && apt-get install -y -qq xvfb xauth fonts-wqy-zenhei
    fi
    xvfb-run -a -s "-screen 0 800x600x24" "${RUN[@]}"
fi
