#!/usr/bin/env bash
# The Android part of the Maven build. exec-maven-plugin runs it in generate-sources, after
# maven-dependency-plugin has copied every AAR (transitive ones too) to
# target/aar/main/*.aar (compile+runtime scope) and target/aar/test/*.aar (test scope).
#
#   android-res.sh <basedir> <builddir> <app-package> <framework-res.apk> [<library package>...]
#
# The library packages named after the APK (the project's own libraries, whose resources live in the
# app's res/) get an R class like an AAR's.
# 1. AAR classes: each AAR is unzipped to target/aar/{main,test}/<name>/, and its classes.jar
#    (plus libs/*.jar) is extracted into target/classes (test AARs: target/test-classes). The output
#    directory is on every compile and test class path (kotlinc, javac, surefire), so nothing else
#    has to touch the class path.
# 2. Resources: Debian's aapt (-I Debian's framework-res.apk) compiles the app's res/ and every AAR's
#    res/ into target/resources.ap_ and writes the app's R.java to target/generated-sources/r; each
#    AAR package gets an R class whose nested classes extend the app's (R_MODE=full instead makes aapt
#    write a full copy of R.java per package with --extra-packages: same ids, ~2 MB of source each).
# 3. Robolectric: target/test-classes/com/android/tools/test_config.properties names the manifest,
#    the resources APK, the assets and the package.
set -euo pipefail

BASE=$1
OUT=$2
APP_PKG=$3
FRAMEWORK_RES=$4
shift 4
OWN_PKGS=("$@")
AAPT=${AAPT:-aapt}
R_MODE=${R_MODE:-stubs}

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# ---- aapt 1 can't read some things aapt2 accepts; rewrite them in the (copied) res/ dirs ----------
#   <id name="x"/>                        aapt 1: "Found tag id where item is expected"
#                                         (savedstate 1.1.0, lifecycle-runtime/-viewmodel 2.3.1)
#   <attr format=".." name="android:x"/>  inside declare-styleable, aapt 1: 'Attribute "android:x" has
#                                         already been defined' (constraintlayout 2.x); the format of a
#                                         framework attr is the framework's anyway
aapt1_fixups() { # <res dir>
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
}

# ---- 1. AARs: unzip, classes onto the class path ------------------------------------------------
explode() { # <dir with the .aar files> <class output dir>
  local aars=$1 dest=$2 aar dir jar
  mkdir -p "$dest"
  for aar in "$aars"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    aapt1_fixups "$dir/res"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
  done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
  # Some AARs (flexible-adapter 5.1.0) are compiled for Java 21 with nothing newer than Java 8 in
  # them: mark their classes as Java 17's (major 61), the JVM that runs the build.
  python3 - "$dest" <<'PY'
import os, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if f.endswith('.class'):
            with open(os.path.join(root, f), 'r+b') as c:
                head = c.read(8)
                if head[:4] == b'\xca\xfe\xba\xbe' and int.from_bytes(head[6:8], 'big') > 61:
                    c.seek(6)
                    c.write((61).to_bytes(2, 'big'))
PY
}
explode "$OUT/aar/main" "$OUT/classes"
explode "$OUT/aar/test" "$OUT/test-classes"

# ---- 2. resources -----------------------------------------------------------------------------------
# -S order = priority (first wins): the app, then the AARs.
rm -rf "$OUT/res"; mkdir -p "$OUT/res"
cp -r "$APP_RES" "$OUT/res/app"
aapt1_fixups "$OUT/res/app"
res_dirs=("$OUT/res/app")
pkgs=()
for aar in "$OUT"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_dirs+=("$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
done
pkgs+=("${OWN_PKGS[@]}")
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sed '/^$/d' | sort -u)

# aapt 1 resolves "@id/x" only once x exists, so a layout that refers to an id declared further down
# (material 1.4.0 does; aapt2 allows it) fails with 'No resource found that matches the given name'.
# Declaring every "@+id/x" of every res dir in a values file (the last, lowest-priority dir) fixes it.
mkdir -p "$OUT/res/ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "${res_dirs[@]}" || true; } | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$OUT/res/ids/values/ids.xml"
res_dirs+=("$OUT/res/ids")

aapt_args=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK"
           --output-text-symbols "$OUT")
for d in "${res_dirs[@]}"; do aapt_args+=(-S "$d"); done
if [ -d "$ASSETS" ]; then aapt_args+=(-A "$ASSETS"); else ASSETS=$OUT/empty-assets; mkdir -p "$ASSETS"; fi
if [ "$R_MODE" = full ]; then aapt_args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" "${aapt_args[@]}"

if [ "$R_MODE" != full ]; then
  # androidx.appcompat.R.attr.x resolves through the superclass com.example.proto.R.attr (JVM field
  # resolution; javac and kotlinc accept inherited static fields too), so one R.java holds all ids.
  # The app's nested R classes lose 'final'; their int fields stay compile-time constants.
  APP_R=$GEN/${APP_PKG//.//}/R.java
  sed -i 's/^    public static final class /    public static class /' "$APP_R"
  kinds=$(sed -n 's/^    public static class \([a-z]*\) {$/\1/p' "$APP_R")
  for pkg in "${pkgs[@]}"; do
    mkdir -p "$GEN/${pkg//.//}"
    {
      echo "package $pkg;"
      echo
      echo "/** Generated by tools/android-res.sh: the ids live in $APP_PKG.R. */"
      echo "public final class R {"
      for k in $kinds; do echo "    public static final class $k extends $APP_PKG.R.$k {}"; done
      echo "}"
    } > "$GEN/${pkg//.//}/R.java"
  done
fi

# ---- 3. Robolectric ------------------------------------------------------------------------------------
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
EOF
