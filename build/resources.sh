#!/bin/bash
# Unpacks the AAR dependencies (target/aars, filled by maven-dependency-plugin) onto the class path,
# links the app's and the AARs' resources with Debian's aapt into R classes and a resource APK,
# and tells Robolectric where they are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/aar-unpacked
# The support-library AARs (target/aars-support) are converted to androidx into target/aars first.
for aar in $T/aars-support/*.aar; do
  if [ ! -f "$T/aars/$(basename "$aar")" ] || [ "$aar" -nt "$T/aars/$(basename "$aar")" ]; then
    java -cp "$JETIFIER_CLASSPATH" build/Jetify.java $T/aars-support $T/aars
    break
  fi
done
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    # Kotlin finds top-level functions (e.g. core-ktx's View.isVisible) through META-INF/*.kotlin_module.
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; fi
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.esri.indoors
PROPS
