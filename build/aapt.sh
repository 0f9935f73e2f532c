#!/bin/bash
# Unpacks the AARs (classes into target/classes, res for aapt), compiles the resources with aapt into R
# classes and target/resources.ap_, and writes the file by which Robolectric finds the manifest and resources.
set -e
t=${1:-target}
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in $t/aar-test/*.aar; do unzip -p "$a" classes.jar > $t/test.jar && unzip -qo $t/test.jar -x 'META-INF/*' -d $t/test-classes; done
pkgs+=(com.torletro.beautycircle com.torletro.you com.renvivel.xq com.pf.common.widget com.pf.common.image)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  ${extra:+--extra-packages $extra} -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renvivel.ycf
P
