#!/usr/bin/env bash
# Compiles every source file of src/main/java, whatever tools/left-out.txt says, and reports the
# errors per file: kotlinc over all .kt files (reading all .java files), then javac over all .java
# files (against the Kotlin classes of the last build that compiled). Full logs:
# target/compile-all/{kotlin,java}.log. Run `mvn compile` (or test) afterwards for the normal build.
#
#   tools/compile-all.sh [grep pattern for the files to list]
set -uo pipefail
cd "$(dirname "$0")/.."
LOGS=target/compile-all
mkdir -p "$LOGS"
export ALL_SOURCES=1
mvn -B -q generate-sources kotlin:compile@compile > "$LOGS/kotlin.log" 2>&1
mvn -B -q generate-sources compiler:compile@java-compile > "$LOGS/java.log" 2>&1
# javac's errors stand twice in Maven's output: count each (file, line, column, message) once
grep -hE '^\[ERROR\] (file://)?/[^ ]*\.(java|kt)[:\[]' "$LOGS/kotlin.log" "$LOGS/java.log" | sort -u > "$LOGS/errors.txt"
sed -E 's#^\[ERROR\] (file://)?[^ ]*/generated-sources/app/([^:[]*)[:[].*#src/main/java/\2#' "$LOGS/errors.txt" |
  sort | uniq -c | sort -k2 | grep -E "${1:-.}" || true
echo "kotlin errors: $(grep -c '\.kt:' "$LOGS/errors.txt")   java errors: $(grep -c '\.java:' "$LOGS/errors.txt")   (list: $LOGS/errors.txt)"
