#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/aar-classes), makes R and the resources apk with Debian's aapt, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/aar-classes"
mkdir -p "$out/aar-classes" "$out/generated-sources/r" "$out/android" \
    "$out/generated-test-resources/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in $(find "$out/aars" -name '*.aar' | sort); do
    dir="$out/aar/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/aar-classes"
    done
    if [ -s "$dir/R.txt" ]; then
        [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --custom-package org.melnotra.bishkeklife \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/android/resources.ap_" 2> >(grep -v 'libpng warning: iCCP' >&2)
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/android/resources.ap_
android_custom_package=org.melnotra.bishkeklife
PROPS
