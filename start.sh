#!/usr/bin/env bash
# Starts the app in its host, Robolectric, with the content server stand-in running, prints what
# the first screen shows and saves it as target/screenshots/start.png.
set -e
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/content-server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q -B -Dstyle.color=never test -Dtest=AppHost 2>&1 | grep -v 'WARN: Android SDK'
