#!/usr/bin/env bash
# Starts the app: the stand-in back-office server from stubs/ on port 8787 (or $1), then
# OwnerMainActivity under Robolectric pointed at it; the screen it shows lands in target/owner-start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8787}
python3 stubs/server.py "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=OwnerStart -Dsurefire.failIfNoSpecifiedTests=false -Downer.baseUrl="http://127.0.0.1:$port"
echo "Screenshot: target/owner-start.png"
