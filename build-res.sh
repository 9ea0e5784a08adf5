#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries that
# maven-dependency-plugin copied to target/aar/{main,test}, merges their classes into
# target/classes (test ones into target/test-classes), and runs Debian's aapt over the
# app's res/ and the libraries' res/ to make R.java and the resources apk Robolectric loads.
set -euo pipefail
TARGET="$1"; BASE="$(cd "$(dirname "$0")" && pwd)"
UNPACKED="$TARGET/aar/unpacked"; rm -rf "$UNPACKED"; mkdir -p "$UNPACKED" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"
res=(); pkgs=()
for scope in main test; do
  out="$TARGET/classes"; [ "$scope" = test ] && out="$TARGET/test-classes"
  for a in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d="$UNPACKED/$(basename "$a" .aar)"
    [ "$scope" = test ] && [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$scope" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay "${extra[@]}" -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res[@]}" -A "$BASE/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
# the stub server's certificate for the hosts it answers, trusted by the test JVM
sh "$BASE/stubs/server/make-cert.sh" "$TARGET/certs" >/dev/null 2>&1
# the project keeps its own com.gallerex.android.Manifest
rm -f "$TARGET/generated-sources/r/com/gallerex/android/Manifest.java"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.gallerex.android
P
