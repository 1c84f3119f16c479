#!/usr/bin/env bash
# Unpacks the library aars that Maven copied into target/aars (target/test-aars for the test-only
# ones), puts their classes on the class path (target/classes, target/test-classes) and runs aapt
# over the app's res/ and theirs: R classes into target/generated-sources/r, resources into
# target/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/unpacked $t/generated-sources/r
mkdir -p $t/unpacked $t/classes $t/test-classes $t/generated-sources/r

res=(-S src/main/res)
assets=()
packages=com.stfalcon.chatkit
unpack() { # aar, classes folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$t/unpacked/$name
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
}
for aar in $t/aars/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" $t/test-classes; done

# aapt takes one -A; the assets of all aars go into one folder.
mkdir -p $t/unpacked/assets
for ((i = 1; i < ${#assets[@]}; i += 2)); do cp -r "${assets[i]}"/. $t/unpacked/assets/; done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A $t/unpacked/assets \
    -J $t/generated-sources/r \
    --extra-packages "$packages" \
    -F $t/resources.ap_
