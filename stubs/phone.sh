#!/usr/bin/env bash
# The start: brings up the relay's host with the sample repeaters (and WAV, looped, if given), runs
# the app on the phone stand-in against it for SECONDS, then takes the host down. Run as root:
#   stubs/phone.sh SECONDS [WAV] [--move PORT]
# Leaves target/phone.png (the last frame) and target/phone.wav (what the speaker played).
cd "$(dirname "$0")/.."
stubs/relay/host.sh stubs/relay/repeaters.txt "${@:2}" & host=$!
mvn -q test -Dtest=Phone -Dseconds="${1:-10}" -Dhosts=stubs/relay/hosts
rc=$?
kill $host
wait $host
exit $rc
