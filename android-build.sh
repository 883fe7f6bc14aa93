#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml.
#   main: unpacks the compile AARs, makes the R classes and target/resources.ap_ with Debian's aapt
#         from src/main/res and the AARs' res, and puts the AARs' classes into target/classes.
#   test: puts the test AARs' classes into target/test-classes and tells Robolectric where the
#         manifest and the resources are.
set -euo pipefail
mode=$1
t=target
unpack() { # unpack <aar folder> <classes folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

if [ "$mode" = test ]; then
  unpack $t/aars/test $t/test-classes
  mkdir -p $t/test-classes/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garbeno.mate_client\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
  exit 0
fi

unpack $t/aars/main $t/classes
res=() packages=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
# aapt knows the framework resources of API 29 only: newer ones in the libraries are mended here.
find $t/aar -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:clipToOutline/d' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#'
grep -rlE '@android:(dimen/system_app_widget_background_radius|color/system_)' $t/aar --include='*.xml' | xargs -r rm
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.garbeno.mate_client --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
