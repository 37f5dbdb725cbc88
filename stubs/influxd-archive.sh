#!/usr/bin/env bash
# Stand-in for embed-influxDB's download of InfluxDB, which this machine cannot reach: packs the
# influxd of Debian's package influxdb (1.6.7) into the archive that the library looks for.
set -e
a=~/gindRepository/embeddedInfluxDB/influxdb/releases/influxdb-1.7.6_linux_amd64.tar.gz
[ -f "$a" ] && exit 0
t=$(mktemp -d)
cd "$t"
apt-get update -qq
apt-get download influxdb
dpkg-deb -x influxdb_*.deb x
mkdir -p "${a%/*}"
tar -czf "$a" -C x/usr/bin influxd
rm -rf "$t"
