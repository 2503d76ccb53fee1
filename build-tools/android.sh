#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# dependency:copy-dependencies has copied the AARs to target/aar-files/main (compile and
# runtime scope) and target/aar-files/test (all scopes).
#   1. unpack each AAR to target/aar/<group.artifact-version>/
#   2. extract its classes.jar and libs/*.jar into target/classes (main AARs) or
#      target/test-classes (test-only AARs), so javac and the Robolectric tests see the
#      classes (Maven puts no AAR on a class path)
#   3. aapt: R.java for the app package and for every main AAR package (--extra-packages),
#      and the compiled resources APK (app res + every main AAR's res)
#   4. write com/android/tools/test_config.properties for Robolectric
# Needs: aapt and the framework-res.apk given as $3
#        (apt-get install -y aapt android-framework-res), and the JDK's `jar`.
# Usage: android.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
base=$1
build=$2
fw=$3

aarfiles=$build/aar-files
aardir=$build/aar
gen=$build/generated-sources/r
out=$build/android
cfgdir=$build/generated-test-resources/robolectric/com/android/tools

manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res
appassets=$base/src/main/assets

command -v aapt >/dev/null || { echo "android.sh: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "android.sh: $fw not found (apt-get install -y android-framework-res)" >&2; exit 1; }
[ -f "$manifest" ] || { echo "android.sh: $manifest not found" >&2; exit 1; }
JAR=jar
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/jar" ]; then JAR=$JAVA_HOME/bin/jar; fi

apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

# unpack_aar <aar file> <classes dir>: unpack once, extract the classes once
unpack_aar() {
  local f=$1 classes=$2 name d j
  name=$(basename "$f" .aar)
  d=$aardir/$name
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
    touch "$d/.unpacked"
  fi
  mkdir -p "$classes"
  if [ ! -f "$classes/.aar-$name" ] || [ "$d/.unpacked" -nt "$classes/.aar-$name" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$classes" && "$JAR" xf "$j"); fi
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    touch "$classes/.aar-$name"
  fi
}

shopt -s nullglob
mkdir -p "$aardir" "$out" "$cfgdir"
res_args=()
pkgs=()
for f in "$aarfiles"/main/*.aar; do
  unpack_aar "$f" "$build/classes"
  d=$aardir/$(basename "$f" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$apppkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
for f in "$aarfiles"/test/*.aar; do
  [ -f "$aarfiles/main/$(basename "$f")" ] && continue
  unpack_aar "$f" "$build/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
if [ -d "$appassets" ]; then asset_args=(-A "$appassets"); fi
app_res_args=()
if [ -d "$appres" ]; then app_res_args=(-S "$appres"); fi

rm -rf "$gen"; mkdir -p "$gen"
# The app's res comes first: with several -S the first match wins, and
# --auto-add-overlay lets the libraries' res add the resources the app lacks.
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  "${app_res_args[@]}" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$fw" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$out/resources.ap_"

# The app's own Manifest.java (src/main/java) holds the permission constants aapt writes here too
if [ -f "$base/src/main/java/${apppkg//.//}/Manifest.java" ]; then rm -f "$gen/${apppkg//.//}/Manifest.java"; fi

cp "$manifest" "$out/AndroidManifest.xml"
cat > "$cfgdir/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$apppkg
EOF
echo "android.sh: R.java for $apppkg and ${#pkgs[@]} AAR packages in $gen; resources in $out/resources.ap_"
