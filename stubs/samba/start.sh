#!/usr/bin/env bash
# Stand-in SMB server for the SMB photo source: Debian's samba (smbd), listening on 127.0.0.1 only,
# with SMB1 (NT1) and NTLMv1 allowed as jcifs needs, sharing DIR as the share "photos" to USER with
# PASSWORD (a Unix user of that name is made if missing; files are read as the caller).
# Usage: stubs/samba/start.sh DIR [PORT] [USER] [PASSWORD]
# Prints smbd's pid once it listens; stop it with kill PID.
set -euo pipefail
dir=$(cd "$1" && pwd)
port=${2:-1445}
user=${3:-photos}
pass=${4:-secret}
run=$(mktemp -d /tmp/smb-stand-in.XXXXXX)
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
cat > "$run/smb.conf" <<CONF
[global]
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $port
  server min protocol = NT1
  ntlm auth = ntlmv1-permitted
  server role = standalone server
  map to guest = never
  passdb backend = tdbsam:$run/passdb.tdb
  private dir = $run
  lock directory = $run
  state directory = $run
  cache directory = $run
  pid directory = $run
  log file = $run/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[photos]
  path = $dir
  read only = yes
  valid users = $user
  force user = $(id -un)
CONF
(echo "$pass"; echo "$pass") | smbpasswd -c "$run/smb.conf" -s -a "$user" >/dev/null
smbd -s "$run/smb.conf" -D
for _ in $(seq 100); do
  if [ -s "$run/smbd.pid" ] && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    cat "$run/smbd.pid"
    exit 0
  fi
  sleep 0.1
done
echo "smbd did not start; see $run/smbd.log" >&2
exit 1
