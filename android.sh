#!/bin/sh
# Called by Maven at generate-sources: Capacitor from npm, the AARs' classes,
# and aapt's R classes and resource apk, which Robolectric finds through test_config.properties.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/r $t/aars $t/lstar/res/values $t/classes/com/android/tools
res="-S $cap/res"
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || { sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || :; res="$res -S $d/res"; }
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# android:lStar (API 31) is missing from Debian's API 29 framework-res.apk.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets -A $cap/assets \
  -I $t/lstar.apk -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $t/r -F $t/res.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ru.weltevio.app\n' \
  "$PWD/$t/res.apk" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
