#!/usr/bin/env bash
# Runs Debian's aidl on src/main/aidl: the Java of the app's Binder interfaces, into
# target/generated-sources/aidl (exec-maven-plugin adds it to the compile sources).
set -euo pipefail
PROJECT_DIR=${PROJECT_DIR:-$(pwd)}
BUILD_DIR=${BUILD_DIR:-$PROJECT_DIR/target}
AIDL_DIR=$PROJECT_DIR/src/main/aidl
OUT=$BUILD_DIR/generated-sources/aidl
command -v aidl >/dev/null || { echo "aidl.sh: 'aidl' not found: apt-get install -y aidl" >&2; exit 1; }
mkdir -p "$OUT"
[ -d "$AIDL_DIR" ] || exit 0
# an interface file has "interface"; a file with only "parcelable X;" declares a Java class
for f in $(grep -rl --include='*.aidl' '^ *\(oneway \)\?interface' "$AIDL_DIR"); do
  aidl --lang=java -I"$AIDL_DIR" -o"$OUT" "$f"
done
