#!/usr/bin/env bash
# Starts or stops the stand-in DLNA TV (stubs/java/com/cydaria/pro/stubs/DlnaTv.java) in a network
# namespace, as root: a veth pair, this machine's side 10.233.0.1/24 and the TV's 10.233.0.2/24,
# and a route that sends SSDP searches for 239.255.255.250 into the pair, never out of the machine.
#   bash stubs/tv.sh start [NAME]   |   bash stubs/tv.sh stop
set -u
cd "$(dirname "$0")/.."
ns=standin-tv host=veth-tv0 peer=veth-tv1 tv=10.233.0.2 port=49152
mkdir -p target
case ${1:-start} in
  start)
    set -e
    ip netns add $ns
    ip link add $host type veth peer name $peer
    ip link set $peer netns $ns
    ip addr add 10.233.0.1/24 dev $host
    ip link set $host up
    ip netns exec $ns ip addr add $tv/24 dev $peer
    ip netns exec $ns ip link set $peer up
    ip netns exec $ns ip link set lo up
    ip netns exec $ns ip route add 224.0.0.0/4 dev $peer
    ip route add 239.255.255.250/32 dev $host
    ip netns exec $ns java stubs/java/com/cydaria/pro/stubs/DlnaTv.java $tv $port "${2:-Stand-in TV}" \
      > target/tv.log 2>&1 &
    echo $! > target/tv.pid
    for _ in $(seq 1 60); do
      curl -sf -o /dev/null "http://$tv:$port/description.xml" && { echo "TV ready at $tv"; exit 0; }
      sleep 1
    done
    echo "TV did not start"; cat target/tv.log; exit 1 ;;
  stop)
    [ -f target/tv.pid ] && kill "$(cat target/tv.pid)" 2>/dev/null
    ip netns pids $ns 2>/dev/null | xargs -r kill 2>/dev/null
    rm -f target/tv.pid
    ip route del 239.255.255.250/32 dev $host 2>/dev/null
    ip link del $host 2>/dev/null
    ip netns del $ns 2>/dev/null
    true ;;
esac
