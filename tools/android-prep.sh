#!/bin/bash
# Puts the classes of the Android libraries (aar) on the class path and compiles resources with aapt.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(); PKGS=()
for f in $T/aar/all/*.aar; do
  n=$(basename $f .aar); d=$T/aar/x/$n
  rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  out=$T/test-classes; [ -f $T/aar/main/$n.aar ] && out=$T/classes
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  # aapt reads only the older form of id declarations
  [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i -E -e "/<attr name=\"android:lStar\"/d" -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then RES+=(-S $d/res); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
# the committed R classes stay; aapt's copies of them go
rm -f $T/generated-sources/r/com/valbenex/app/R.java $T/generated-sources/r/androidx/navigation/common/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valbenex.app
P
