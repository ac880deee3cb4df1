#!/usr/bin/env bash
# The replacements of the app's native libraries, built for the machine that runs the build (gcc,
# the JDK's JNI headers): each stubs/native/<name>.c becomes <output folder>/lib<name>.so, which the
# test JVM and the start command load through -Djava.library.path. A library is rebuilt when its
# source or a header of stubs/native is newer.
#
#   native.sh <basedir> <output folder> <JDK home>
set -euo pipefail
SRC=$1/stubs/native
OUT=$2
JDK=$3
mkdir -p "$OUT"
stale() {  # <source> <library>
  local f
  for f in "$1" "$SRC"/*.h; do if [ "$f" -nt "$2" ]; then return 0; fi; done
  return 1
}
n=0
for c in "$SRC"/*.c; do
  lib=$OUT/lib$(basename "$c" .c).so
  stale "$c" "$lib" || continue
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$lib" "$c" -lm -pthread
  n=$((n + 1))
done
echo "native.sh: $n native libraries built in $OUT"
