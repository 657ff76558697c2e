#!/usr/bin/env bash
# Runs the stand-in board (standin.AdbBoard) as the project's own test host: network namespace
# obsarel-board, a veth pair, the board at 192.168.77.2:5555 and this machine at 192.168.77.1.
#   board.sh start [AdbBoard arguments]   (CP: the class path holding standin.AdbBoard)
#   board.sh stop
set -u
NS=obsarel-board
PIDFILE=/tmp/obsarel-board.pid
stop() {
    [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null
    # The old log goes too, so start never reads the last board's "board listening".
    rm -f "$PIDFILE" /tmp/obsarel-board.log
    ip link del obsarel-host 2>/dev/null
    ip netns del "$NS" 2>/dev/null
    return 0
}
case "${1:-}" in
start)
    shift
    stop
    set -e
    ip netns add "$NS"
    ip link add obsarel-host type veth peer name obsarel-peer
    ip link set obsarel-peer netns "$NS"
    ip addr add 192.168.77.1/24 dev obsarel-host
    ip link set obsarel-host up
    ip netns exec "$NS" ip addr add 192.168.77.2/24 dev obsarel-peer
    ip netns exec "$NS" ip link set obsarel-peer up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" java -cp "$CP" standin.AdbBoard --bind 192.168.77.2 --port 5555 "$@" >/tmp/obsarel-board.log 2>&1 &
    echo $! > "$PIDFILE"
    for _ in $(seq 1 100); do
        grep -q "board listening" /tmp/obsarel-board.log 2>/dev/null && exit 0
        sleep 0.1
    done
    cat /tmp/obsarel-board.log >&2
    exit 1
    ;;
stop) stop ;;
*) echo "usage: board.sh start [arguments] | stop" >&2; exit 2 ;;
esac
