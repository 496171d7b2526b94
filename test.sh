#!/usr/bin/env bash
# Builds the library and runs its tests under Robolectric; extra arguments go to Maven.
# Installs what the build needs when it is missing: aapt, Debian's framework-res.apk and Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v mvn >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res maven >/dev/null
fi
exec mvn -B test "$@"
