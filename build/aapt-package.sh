#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aar, puts their classes on the
# class path (<build dir>/classes), and runs Debian's aapt over the app's and the AARs' resources:
# R.java goes to <build dir>/generated-sources/r, the resource table to <build dir>/resources.ap_, and
# Robolectric's test_config.properties points at them.
set -e
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=''
PKGS=''
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf $T/classes/META-INF
# Test-only AARs (androidx.test, which Robolectric needs) go to the test class path.
for a in $T/test-aar/*.aar; do
  (cd $T/test-classes && jar xf "$a" classes.jar && jar xf classes.jar && rm -rf classes.jar META-INF)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.telmelio.servermonitorplus\n' \
  "$T/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" "$(pwd)/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
