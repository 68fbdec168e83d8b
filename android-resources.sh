#!/bin/sh
# Run by Maven in generate-sources: unpacks each AAR (classes into target/classes, resources kept
# for aapt), then has Debian's aapt write R for the app and for every library package.
# $1 = the build directory (target), $2 = the name of the resource package (target/$2.ap_).
set -e
target="$1"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
# unzip exits 11 when a jar holds nothing but META-INF.
classes() { unzip -q -o "$1" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
res=""
packages=""
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && classes "$dir/classes.jar"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && classes "$jar"
    done
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml $assets \
    -S src/main/res $res --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/$2.ap_"
