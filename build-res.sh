#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries that
# maven-dependency-plugin copied to target/aar/{main,test}, merges their classes into
# target/classes (test ones into target/test-classes), and runs Debian's aapt over the
# app's res/ and the libraries' res/ to make R.java and the resources apk Robolectric loads.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"
U="$T/aar/unpacked"; rm -rf "$U"; mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for a in "$T/aar/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d="$U/$(basename "$a" .aar)"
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
aapt package -f -m --auto-add-overlay "${extra[@]}" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the stub server's certificate for the hosts it answers, trusted by the test JVM
sh "$B/stubs/server/make-cert.sh" "$T/certs" >/dev/null 2>&1
# the project keeps its own com.gallerex.android.Manifest
rm -f "$T/generated-sources/r/com/gallerex/android/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.gallerex.android
P
