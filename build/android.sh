#!/bin/bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the classes of the unpacked AARs on the class path (target/classes, test-only ones in
# target/test-classes), makes R and the resource package with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

resdirs=()
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar/$name"
  if [ ! -d "$aar" ]; then mkdir -p "$aar" && (cd "$aar" && jar xf "$file"); fi
  case "$name" in
    androidx.test*) dest="$target/test-classes" ;;
    *) dest="$target/classes" ;;
  esac
  if [ -f "$aar/classes.jar" ]; then
    (cd "$dest" && jar xf "$aar/classes.jar" && rm -rf META-INF/MANIFEST.MF)
  fi
  if [ "$dest" = "$target/classes" ] && [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/res" ]; then resdirs+=(-S "$aar/res"); fi
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/resources.ap_"

base=$(cd "$target/.." && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=at.grid.themisandroid
CONF
