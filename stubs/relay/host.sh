#!/usr/bin/env bash
# The relay's own host: a network namespace joined to this one by a veth pair (169.254.59.1 here,
# 169.254.59.2 there), the relay stand-in running in it; all taken down on exit. Run as root:
#   stubs/relay/host.sh REPEATERS [WAV] [--move PORT]
# The app reaches it as relay.example through stubs/relay/hosts (-Djdk.net.hosts.file).
set -e
relay=$(cd "$(dirname "$0")" && pwd)/Relay.java
trap 'set +e; kill $pid 2>/dev/null; ip link del veth-phone 2>/dev/null; ip netns del relay' EXIT
trap exit INT TERM
ip netns add relay
ip link add veth-phone type veth peer name veth-relay netns relay
ip addr add 169.254.59.1/24 dev veth-phone
ip link set veth-phone up
ip -n relay addr add 169.254.59.2/24 dev veth-relay
ip -n relay link set veth-relay up
ip -n relay link set lo up
ip netns exec relay java "$relay" "$@" & pid=$!
wait $pid
