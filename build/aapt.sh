#!/usr/bin/env bash
# Unpacks the support AARs (classes into target/classes, resources beside them) and runs
# Debian's aapt once to make R for the app and each library, and the resource package Robolectric reads.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" src/main/assets
res=() packages=()
for aar in "$out"/aar/*/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")" classes.jar res AndroidManifest.xml 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "../../$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -0 ogg -0 wav -0 mp3 -F "$out/app.ap_"
