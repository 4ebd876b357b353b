#!/usr/bin/env bash
# Maven step (generate-sources): puts each AAR's classes on the class path (target/classes), compiles the
# app's res with every AAR's res through Debian's aapt into target/app.ap_, writes and compiles the
# libraries' R classes, and points Robolectric at the result (test_config.properties).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res $T/gen
mkdir -p $T/classes/com/android/tools $T/aar $T/res $T/gen/symbols $T/gen/r $T/assets
res=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$dir/res" ] || continue
  # aapt 1 reads resources up to API 29 and an older syntax: mechanical edits on the unzipped copy.
  rm -rf "$dir"/res/*-v3[0-9]
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  case $name in material-*|appcompat-*) res=(-S "$dir/res" "${res[@]}") ;; *) res+=(-S "$dir/res") ;; esac
done
cp -r src/main/res $T/res/app
python3 build/rclasses.py public src/main/java/com/brivatia/R.java $T/res/app $T/aar/*/res > $T/res/app/values/public.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S $T/res/app "${res[@]}" \
  -I $FRAMEWORK -J $T/gen/symbols --output-text-symbols $T/gen/symbols -F $T/app.ap_
python3 build/rclasses.py classes src/main/java/com/brivatia/R.java $T/gen/symbols/R.txt $T/gen/r $T/aar/*
javac -nowarn -d $T/classes $(find $T/gen/r -name R.java)
root=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/$T/res/app
android_merged_assets=$root/$T/assets
android_resource_apk=$root/$T/app.ap_
android_custom_package=com.brivatia
PROPS
