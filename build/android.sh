#!/usr/bin/env bash
# Android steps Maven has no plugin for.
#   main: unpack the compile AARs, put their classes into target/classes, and run Debian's aapt
#         over the app's and the AARs' resources: R classes for the app, core and every AAR
#         package, and the resource apk (manifest, resources, assets) that Robolectric loads.
#   test: put the classes of the test-scope AARs (androidx.test:monitor) into target/test-classes.
set -euo pipefail
mode=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # aar folder, class output
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ] # 11: nothing under META-INF
    done
  done
  return 0
}

if [ "$mode" = test ]; then
  unpack "$target/test-aars" "$target/test-classes"
  exit 0
fi

unpack "$target/aars" "$target/classes"
res=(-S "$base/src/main/res")
packages=dk.dalretec.customers.vd.core
for aar in "$target/aars"/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="$packages:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
  fi
done
gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$base/src/main/assets" \
  -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.apk"
