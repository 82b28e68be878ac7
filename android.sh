#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes and the jars from target/aar into
# target/classes, links the app's and the AARs' resources and assets with Debian's aapt into the
# resources apk, compiles the R classes, and points Robolectric at the manifest and that apk.
set -e
cd "$(dirname "$0")"
T=$PWD/target C=$PWD/target/classes
mkdir -p "$C" "$T/gen" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*; do
  if [[ $a == *.jar ]]; then unzip -qo "$a" -d "$C"; continue; fi
  d=$T/aar-x/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C"; done
  if [ -d "$d/res" ]; then
    # aapt 10 knows API 29: drop newer folders and attributes, and write ids in its older form.
    rm -rf "$d"/res/*-v[3-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d; s|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf "$T/gen"/* "$C"/module-info.class "$C"/META-INF/versions
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
javac -nowarn -d "$C" $(find "$T/gen" -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mf.drugjournal\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
