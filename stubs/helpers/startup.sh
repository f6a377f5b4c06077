#!/bin/sh
# Stand-in for the device helper "startup.sh", used because the real native
# helper set can't be had here. It starts the stand-in videoserv and inputserv
# servers (from this script's own directory) in the background, detached, with
# their output going to videoserv.log and inputserv.log in that directory, and
# exits 0 at once. Usage: startup.sh KEY [binder]  (binder is ignored).
# A server that finds its port already taken just exits, so no second copy runs.

DIR=$(dirname "$0")
KEY=$1

nohup setsid "$DIR/videoserv" "$KEY" </dev/null >>"$DIR/videoserv.log" 2>&1 &
nohup setsid "$DIR/inputserv" "$KEY" </dev/null >>"$DIR/inputserv.log" 2>&1 &
exit 0
