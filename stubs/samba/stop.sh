#!/usr/bin/env bash
# Stops the smbd that stubs/samba/start.sh started for this scratch folder.
scratch=$1
[ -f "$scratch/smbd.pid" ] || exit 0
pid=$(cat "$scratch/smbd.pid")
kill "$pid" 2>/dev/null
# A stopped smbd may stay a zombie for a moment.
for i in $(seq 50); do
    state=$(ps -o stat= -p "$pid" 2>/dev/null | cut -c1)
    [ -z "$state" ] || [ "$state" = Z ] && break
    sleep 0.1
done
rm -f "$scratch/smbd.pid"
