#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes) and has aapt make R for the app
# and for every library package, with the resources packed into target/resources.ap_.
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "target/$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cd ..
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
