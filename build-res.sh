#!/usr/bin/env bash
# Unpacks the AARs (classes into the class output, res into aapt), then makes R.java (the app's and each
# library's that has resources) and the resource package Robolectric loads.
# Usage: build-res.sh <aar dir> <classes dir> <test classes dir> <generated sources dir> <resource package> <framework-res.apk>
set -euo pipefail
aars=$1 classes=$2 testclasses=$3 gen=$4 apk=$5 framework=$6
cd "$(dirname "$0")"
mkdir -p "$classes" "$testclasses" "$gen"
args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  case "$aar" in
    */monitor.aar|*/espresso-idling-resource.aar) unzip -q -o "$dir/classes.jar" -d "$testclasses"; continue;;
    # The emojicon library's package-private EmojiAdapter gives way to the project's public one.
    */library.aar) unzip -q -o "$dir/classes.jar" -x 'com/rockerhieu/emojicon/EmojiAdapter*' -d "$classes";;
    *) unzip -q -o "$dir/classes.jar" -d "$classes";;
  esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$apk"
# The project holds its own it.quanoto.app.Manifest.
rm -f "$gen/it/quanoto/app/Manifest.java"
