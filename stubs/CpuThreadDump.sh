#!/usr/bin/env bash
# Stand-in for the site script /u01/setup/scripts/CpuThreadDump.sh that getps's CPU command runs;
# the site's own script is not part of this project. To use it, put it there:
#   mkdir -p /u01/setup/scripts && cp stubs/CpuThreadDump.sh /u01/setup/scripts/
# Usage: CpuThreadDump.sh <weblogic server name>
# Writes that server's jstack dump, then its per-thread CPU lines (cpu pid lwp lwp-in-hex, busiest first),
# to high_cpu_<name>.tdump in the working folder and prints the file's name.
set -e
name=$1
pid=$(pgrep -f -- "-Dweblogic.Name=$name( |\$)" | head -1)
[ -n "$pid" ] || { echo "no running server named $name" >&2; exit 1; }
file=high_cpu_$name.tdump
"$(dirname "$(readlink -f /proc/$pid/exe)")/jstack" "$pid" > "$file"
ps -Le -o pid,lwp,pcpu | awk -v pid="$pid" '$1 == pid { printf ("%.2f %d %d %x \n", $3, $1, $2, $2) }' | sort -rn >> "$file"
echo "$file"
