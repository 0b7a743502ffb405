#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (main ones into
# target/classes, test-only ones into target/test-aar), then makes R for the app and for every
# AAR with resources, and the resource package Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar/com/android/tools" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()

unpack() { # aar, classes folder
    local aar=$1 into=$2 dir
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    # androidx (brought by Firebase) repeats the support library's attributes in other formats,
    # which aapt can't merge; the app's screens use the support library's.
    if [ -s "$dir/R.txt" ] && [[ "$(basename "$aar")" != androidx.* ]]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-aar/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=com.norreren.whounfriendedmefree
PROPS
