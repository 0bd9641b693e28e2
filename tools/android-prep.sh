#!/usr/bin/env bash
# Android build steps Maven cannot do by itself. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR to <build>/aars/{main,test}/<group>.<artifact>-<version>.aar
#   1. AAR classes.jar (+ libs/*.jar)  -> <build>/classes (main AARs) / <build>/test-classes (test AARs)
#   2. aapt (aapt1, Debian) compiles src/main/res + every AAR's res against framework-res.apk (API 29)
#      into <build>/android/resources.ap_ and writes R.java for the app and every library package
#      into <build>/generated-sources/aapt
#   3. <build>/test-classes/com/android/tools/test_config.properties tells Robolectric where they are
#      (Robolectric 4.18.1 reads only android_merged_manifest, android_resource_apk, android_custom_package).
# usage: android-prep.sh <basedir> <builddir> <app package> <android-all jar>
set -euo pipefail
BASE=$1
B=$2
PKG=$3
ANDROID_ALL=$4
TOOLS=$(cd "$(dirname "$0")" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || {
  echo "android-prep: need aapt and $FW (apt-get install aapt android-framework-res)" >&2; exit 1; }

OUT=$B/android
GEN=$B/generated-sources/aapt
mkdir -p "$B/classes" "$B/test-classes" "$OUT" "$GEN"

# ---- 0. unzip the AARs copied by maven-dependency-plugin (copy-dependencies) ----------------------
for scope in main test; do
  for a in "$B/aars/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  done
done

AAR_DIRS=()
for d in "$B"/aars/main/*/ "$B"/aars/test/*/; do [ -d "$d" ] && AAR_DIRS+=("$d"); done
python3 "$TOOLS/aapt1-compat.py" fix-res "$ANDROID_ALL" "${AAR_DIRS[@]}"

# ---- 1. classes ------------------------------------------------------------------------------
unpack_classes() { # <scope dir> <dest>
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$2"
    done
  done
  # a module-info.class in target/classes would turn the app into a named module for javac
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
}
[ -d "$B/aars/main" ] && unpack_classes "$B/aars/main" "$B/classes"
[ -d "$B/aars/test" ] && unpack_classes "$B/aars/test" "$B/test-classes"

# ---- 2. resources ----------------------------------------------------------------------------
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
RES=()
[ -d "$BASE/src/main/res" ] && RES+=(-S "$BASE/src/main/res")
declare -A SEEN=()
EXTRA=()
for d in "$B"/aars/main/*/ "$B"/aars/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    p=$(manifest_pkg "${d}AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$PKG" ] && [ -z "${SEEN[$p]:-}" ]; then SEEN[$p]=1; EXTRA+=("$p"); fi
  fi
done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS+=(-A "$BASE/src/main/assets")
rm -rf "$GEN" && mkdir -p "$GEN"
EXTRA_PKGS=$(IFS=:; echo "${EXTRA[*]}")
echo "android-prep: aapt package ... ${#RES[@]} res args, --extra-packages for ${#EXTRA[@]} library packages"
# aapt1 links against API 29: the manifest's API 31 attribute dataExtractionRules is left out of its copy
sed '/android:dataExtractionRules=/d' "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FW" "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA_PKGS" \
  -F "$OUT/resources.ap_"
python3 "$TOOLS/aapt1-compat.py" fix-r "$GEN" "$ANDROID_ALL" "${AAR_DIRS[@]}"
# A hand-written R.java for the app package (committed under src/main/java) wins over the generated one.
APP_R=$GEN/${PKG//.//}/R.java
if [ -f "$BASE/src/main/java/${PKG//.//}/R.java" ]; then
  mv "$APP_R" "$OUT/R.app-generated.java.txt"
  python3 "$TOOLS/aapt1-compat.py" check-r "$BASE/src/main/java/${PKG//.//}/R.java" "$OUT/R.app-generated.java.txt"
fi

# ---- 3. Robolectric --------------------------------------------------------------------------
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
EOF
echo "android-prep: ${#EXTRA[@]} library R packages, resources apk $OUT/resources.ap_"
