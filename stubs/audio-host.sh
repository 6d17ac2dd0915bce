#!/usr/bin/env bash
# Stand-in for the remote audio host that the playlist's tracks point at (res/values/arrays.xml):
# serves the placeholder audio files in stubs/audio on localhost:8000 with python3's http.server.
cd "$(dirname "$0")/audio" && exec python3 -m http.server 8000 --bind 127.0.0.1
