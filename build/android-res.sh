#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (aapt v1 from Debian, no Android SDK).
# exec-maven-plugin runs it in generate-sources, after maven-dependency-plugin copied the
# AARs to target/aar-main (compile scope) and target/aar-test (test scope). It makes:
#   target/aar/<group>.<artifact>-<version>/  each AAR unzipped
#   target/classes/          classes.jar (+ libs/*.jar) of every main AAR: compile + test class path
#   target/test-classes/     classes.jar of every test-scope AAR (androidx.test:monitor, ...)
#   target/generated-sources/r/   R.java (final ids) for the manifest package, EXTRA_PACKAGES and
#                                 every AAR package whose R the AAR classes use
#   target/resources.ap_     resource apk: resources.arsc + compiled XML + binary manifest
#   target/test-classes/com/android/tools/test_config.properties   read by Robolectric
# Can also be run by hand from the project directory after `mvn generate-sources` copied the AARs.
set -euo pipefail
shopt -s nullglob

PROJECT_DIR=${PROJECT_DIR:-$(pwd)}
BUILD_DIR=${BUILD_DIR:-$PROJECT_DIR/target}
MANIFEST=${MANIFEST:-$PROJECT_DIR/src/main/AndroidManifest.xml}
RES_DIR=${RES_DIR:-$PROJECT_DIR/src/main/res}
ASSETS_DIR=${ASSETS_DIR:-$PROJECT_DIR/src/main/assets}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}          # colon-separated app packages that need an R too
AAPT=${AAPT:-aapt}

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null || die "'$AAPT' not found: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing: apt-get install -y android-framework-res"
command -v unzip >/dev/null || die "unzip not found: apt-get install -y unzip"

AAR_DIR=$BUILD_DIR/aar
GEN_DIR=$BUILD_DIR/generated-sources/r
mkdir -p "$AAR_DIR" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

manifest_package() { sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$1"; }
unjar() {  # $1 jar, $2 dir; leaves out META-INF (every jar has its own MANIFEST.MF)
  if unzip -Z1 "$1" 'META-INF/*' >/dev/null 2>&1; then unzip -q -o "$1" -x 'META-INF/*' -d "$2"
  else unzip -q -o "$1" -d "$2"; fi
}
explode() {  # $1 dir of *.aar, $2 classes dir; prints the unzipped AAR dirs
  local f d j
  for f in "$1"/*.aar; do
    d=$AAR_DIR/$(basename "$f" .aar)
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; unzip -q -o "$f" -d "$d"; touch "$d/.done"
    fi
    # always (cheap): target/classes may have been wiped without target/aar
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$2"; fi; done
    echo "$d"
  done
}

# 1. AAR classes onto the class paths
MAIN_AARS=$(explode "$BUILD_DIR/aar-main" "$BUILD_DIR/classes")
explode "$BUILD_DIR/aar-test" "$BUILD_DIR/test-classes" >/dev/null

# 2. aapt: app res first (it wins), AAR res as overlays (--auto-add-overlay adds what only they have)
app_pkg=$(manifest_package "$MANIFEST")
[ -n "$app_pkg" ] || die "no package= in $MANIFEST"
res_args=(-S "$RES_DIR")
pkgs=()
if [ -n "$EXTRA_PACKAGES" ]; then IFS=: read -r -a pkgs <<<"$EXTRA_PACKAGES"; fi
all_classes=$AAR_DIR/.all-classes.bin
: > "$all_classes"
for d in $MAIN_AARS; do
  if [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/classes.jar" ]; then unzip -p "$d/classes.jar" '*.class' >> "$all_classes" 2>/dev/null || true; fi
done
for d in $MAIN_AARS; do   # an R for each AAR package that AAR code refers to (pkg/R$styleable, ...)
  p=$(manifest_package "$d/AndroidManifest.xml")
  if [ -n "$p" ] && grep -aqF "${p//./\/}/R\$" "$all_classes"; then pkgs+=("$p"); fi
done
rm -f "$all_classes"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx -e '' -e "$app_pkg" | sort -u | paste -sd: - || true)
asset_args=(); if [ -d "$ASSETS_DIR" ]; then asset_args=(-A "$ASSETS_DIR"); fi

tmp=$BUILD_DIR/aapt-out; rm -rf "$tmp"; mkdir -p "$tmp"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$tmp" ${extra:+--extra-packages "$extra"} \
  -F "$BUILD_DIR/resources.ap_"
# aapt also writes Manifest.java for <permission>s: drop it where src/main/java has its own
for m in $(find "$tmp" -name Manifest.java); do
  if [ -f "$PROJECT_DIR/src/main/java/${m#"$tmp"/}" ]; then rm -f "$m"; fi
done
# replace the generated sources only where they changed, so javac can skip an unchanged build
mkdir -p "$GEN_DIR"
(cd "$tmp" && find . -type f) | while read -r f; do
  cmp -s "$tmp/$f" "$GEN_DIR/$f" || { mkdir -p "$(dirname "$GEN_DIR/$f")"; cp "$tmp/$f" "$GEN_DIR/$f"; }
done
(cd "$GEN_DIR" && find . -type f) | while read -r f; do [ -f "$tmp/$f" ] || rm -f "$GEN_DIR/$f"; done
rm -rf "$tmp"

# 3. Robolectric's build-system API file: it looks for /com/android/tools/test_config.properties
mkdir -p "$BUILD_DIR/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$BUILD_DIR/resources.ap_"
  if [ -d "$ASSETS_DIR" ]; then echo "android_merged_assets=$ASSETS_DIR"; fi
} > "$BUILD_DIR/test-classes/com/android/tools/test_config.properties"
echo "android-res.sh: R for $app_pkg${extra:+:$extra}; $(( ${#res_args[@]} / 2 )) res dirs -> $BUILD_DIR/resources.ap_"
