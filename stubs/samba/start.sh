#!/usr/bin/env bash
# Starts a real Samba server (Debian's smbd) on 127.0.0.1:445 for Medi's Samba sources: a share
# named "share" (guest may write) and a user medi/medipass, everything under the scratch folder.
# Usage: stubs/samba/start.sh SCRATCH   (as root; stop it with stubs/samba/stop.sh SCRATCH)
set -e
scratch=$(mkdir -p "$1" && cd "$1" && pwd)
mkdir -p "$scratch"/{private,lock,state,cache,pid,ncalrpc,log,data}
chmod 0777 "$scratch/data"
conf="$scratch/smb.conf"
cat > "$conf" <<CONF
[global]
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = NT1
    map to guest = Bad User
    guest account = nobody
    passdb backend = tdbsam
    private dir = $scratch/private
    lock directory = $scratch/lock
    state directory = $scratch/state
    cache directory = $scratch/cache
    pid directory = $scratch/pid
    ncalrpc dir = $scratch/ncalrpc
    log file = $scratch/log/smbd.log
    rpc start on demand helpers = no
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes
[share]
    path = $scratch/data
    read only = no
    guest ok = yes
    create mask = 0666
    directory mask = 0777
CONF
id medi >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin medi
printf 'medipass\nmedipass\n' | smbpasswd -c "$conf" -s -a medi >/dev/null
smbd -s "$conf" --foreground </dev/null >"$scratch/log/stdout" 2>&1 &
echo $! > "$scratch/smbd.pid"
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
    sleep 0.1
done
echo "smbd did not start; see $scratch/log" >&2
exit 1
