#!/bin/sh
# Run by pom.xml before compiling: does what Android's Gradle plugin would do for this build.
# - puts the classes of the AARs and jars that Maven copied to target/aar into target/classes,
#   where kotlinc and javac see them;
# - links the res of every AAR, of Capacitor and of the app into one resource apk with Debian's
#   aapt2, keeping the ids that the first commit's R classes name, and writes the R classes of the
#   library packages (Capacitor's under com.getcapacitor.android);
# - writes the test_config.properties that tells Robolectric where the apk, manifest and assets are.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
aar=target/aar
classes=target/classes
mkdir -p $classes $aar/flat target/generated-sources/r
capacitor=node_modules/@capacitor/android/capacitor/src/main

links=""
packages=""
for jar in $aar/*.jar; do unzip -qo "$jar" -d $classes; done
for lib in $aar/*.aar; do
  dir=${lib%.aar}
  unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ]; then
    flat="$aar/flat/$(basename "$dir").zip"
    aapt2 compile --dir "$dir/res" -o "$flat"
    links="$links -R $flat"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # The first commit holds androidx.coordinatorlayout's R itself.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then
    packages="$packages --extra-packages $package"
  fi
done
aapt2 compile --dir $capacitor/res -o $aar/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $aar/flat/app.zip

# The ids that src/main/java/**/R.java name, as aapt2's stable ids.
for r in src/main/java/com/uq/platform/R.java src/main/java/androidx/coordinatorlayout/R.java; do
  awk '/final class [a-z]+ \{/ { type = $5 }
       type != "styleable" && /static int [A-Za-z_0-9]+ = [0-9]+;/ {
         name = $4; if (type == "style") gsub("_", ".", name)
         printf "com.uq.platform:%s/%s = 0x%08x\n", type, name, $6
       }' "$r"
done > $aar/stable-ids.txt

(cd $aar/framework && rm -f ../framework.apk && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)
aapt2 link -o target/resources.ap_ -I $aar/framework.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids $aar/stable-ids.txt $links -R $aar/flat/capacitor.zip -R $aar/flat/app.zip \
  --java target/generated-sources/r --custom-package com.getcapacitor.android $packages

mkdir -p $classes/com/android/tools
cat > $classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$capacitor/assets
android_custom_package=com.uq.platform
EOF
