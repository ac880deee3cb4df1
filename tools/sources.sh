#!/usr/bin/env bash
# The source files of src/main/java that are in the build: every .java and .kt file there but those
# that tools/left-out.txt names (a path or a bash glob, relative to src/main/java; '#' starts a
# comment). They are linked into one folder, the build's only source root for them: kotlinc reads
# every file under a compile root, whatever Maven's <excludes> say.
#
#   sources.sh <basedir> <output folder>      (ALL_SOURCES=1: ignore the list)
set -euo pipefail
BASE=$1
DEST=$2
SRC=$BASE/src/main/java
rm -rf "$DEST"; mkdir -p "$DEST"
cd "$SRC"
shopt -s globstar nullglob
declare -A out=()
if [ "${ALL_SOURCES:-0}" != 1 ]; then
  while IFS= read -r line || [ -n "$line" ]; do
    read -r pattern _ <<< "${line%%#*}" || true
    [ -n "${pattern:-}" ] || continue
    for f in $pattern; do if [ -f "$f" ]; then out[$f]=1; fi; done
  done < "$BASE/tools/left-out.txt"
fi
# the hand-written R classes never build: aapt writes R
for f in **/R.java **/R\$*.java; do out[$f]=1; done
n=0
while IFS= read -r -d '' f; do
  f=${f#./}
  [ -n "${out[$f]:-}" ] && continue
  mkdir -p "$DEST/$(dirname "$f")"
  ln -s "$SRC/$f" "$DEST/$f"
  n=$((n + 1))
done < <(find . -type f \( -name '*.java' -o -name '*.kt' \) -print0)
echo "sources.sh: $n source files in the build, ${#out[@]} left out"
