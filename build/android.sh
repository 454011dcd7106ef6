#!/usr/bin/env bash
# Unpacks the AARs onto the class path, packages the resources with Debian's aapt
# and tells Robolectric where they are. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/android
rm -rf $T/aar/x $T/assets && mkdir -p $T/aar/x

res=() pkgs=()
unpack() { # aar, classes dir
  local d=$T/aar/x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 wants <item type="id"> where newer AARs write <id>
    find "$d/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# assets: the app's own, and SweetAlert2 from npm
cp -r src/main/assets $T/assets
[ -f node_modules/sweetalert2/dist/sweetalert2.all.min.js ] && cp node_modules/sweetalert2/dist/sweetalert2.all.min.js $T/assets/

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $T/assets -I $FW -J $T/generated-sources/aapt --extra-packages "$extra" -F $T/android/resources.ap_
# the app keeps its own R.java
rm -f $T/generated-sources/aapt/com/norreria/otds2/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.norreria.otds2
EOF
