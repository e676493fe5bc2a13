#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does: puts the classes of the AARs in
# target/aars on the class path, and compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/app.apk, the resource file that Robolectric loads, with the R classes
# of the libraries. The app's own R.java is kept as written (res/values/public.xml holds its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/generated-sources/r $t/assets
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. $t/assets/

sources=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # aapt knows neither aapt2's short <id name=""/> nor attributes newer than its framework.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    sources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  -F $t/app.apk -J $t/generated-sources/r --extra-packages "$packages"
rm -r $t/generated-sources/r/com/jalsatia

root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$t/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$t/assets
android_custom_package=com.jalsatia.maintelligence
PROPS
