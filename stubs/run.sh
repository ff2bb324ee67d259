#!/bin/bash
# Starts the stand-ins that the chat screen talks to: Debian's mosquitto as the live-agent MQTT
# broker (localhost:1883) and stubs/chat_server.py as the chat server (localhost:7070). It waits
# for both ports, runs the command it is given, stops both and exits with the command's status.
dir=$(cd "$(dirname "$0")" && pwd)
conf=$(mktemp)
printf 'listener 1883 localhost\nallow_anonymous true\n' > "$conf"
mosquitto -c "$conf" &
broker=$!
python3 "$dir/chat_server.py" &
server=$!
trap 'kill $broker $server 2>/dev/null; rm -f "$conf"' EXIT
for port in 1883 7070; do
    for i in $(seq 100); do
        (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null && break
        sleep 0.1
    done
done
"$@"
