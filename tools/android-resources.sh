#!/usr/bin/env bash
# Makes the Android side of the build: unpacks the AARs that Maven copied to target/aars (their
# classes onto the class path, their resources for aapt), runs Debian's aapt over src/main/res and
# the AARs' resources to make every R class, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r" "$t/android"

# AARs that only the tests use: their classes go to test-classes, and they bring no resources.
test_only=" monitor espresso-idling-resource "
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  artifact=${name%-*}
  dest=$t/classes
  case "$test_only" in *" $artifact "*) dest=$t/test-classes ;; esac
  work=$t/aar-res/$name
  mkdir -p "$work"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true; fi
  done
  if [ "$dest" = "$t/test-classes" ]; then continue; fi
  if [ -d "$work/res" ]; then
    res_args+=(-S "$work/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  fi
done

# The app's other R packages (those the code imports and does not hold), one a line.
while read -r pkg; do
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done < <(grep -v '^#' "$base/tools/r-packages.txt" || true)

extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --custom-package com.ixtavex.ypos.terminal ${extra:+--extra-packages "$extra"} \
  -J "$t/generated-sources/r" -F "$t/android/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixtavex.ypos.terminal
PROPS
