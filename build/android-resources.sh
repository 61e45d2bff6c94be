#!/usr/bin/env bash
# Build step (exec-maven-plugin, phase generate-sources): puts each AAR's classes on the
# class path, makes R and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"

unpack_classes() { # aar, destination
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$T/classes"
    out="$T/aar-res/$name"
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

# AARs only the tests bring (androidx.test:monitor from Robolectric): onto the test class path.
for aar in "$T"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$T/aars/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$T/resources.ap_"

root=$(pwd)
{
    echo "android_resource_apk=$root/$T/resources.ap_"
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    [ -d src/main/assets ] && echo "android_merged_assets=$root/src/main/assets"
    echo "android_custom_package=com.dratalia.inspections"
} > "$T/test-classes/com/android/tools/test_config.properties"
