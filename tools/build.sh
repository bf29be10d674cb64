#!/bin/sh
# One command for developers and CI: installs the Debian tools the build needs (once), then builds
# and runs the Robolectric tests.  Usage: sh tools/build.sh [extra mvn args]
set -eu
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  $SUDO apt-get update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
exec mvn -B "$@" test
