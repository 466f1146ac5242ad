#!/bin/bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# the AARs' classes onto one folder, R for the app and every library package (Debian's aapt),
# BuildConfig, the resource APK and Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
PKG=vn.garrifen.ktvremote
MANIFEST=src/main/AndroidManifest.xml

mkdir -p $T/aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=(-S src/main/res)
PACKAGES=()
for aar in $T/aar-files/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)/
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # aapt 1 reads neither the <id> tag nor a format on an android: attribute, which newer AARs write
  find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
  # Kotlin 1.7 cannot read the module file of androidx.test's monitor (built with a newer Kotlin)
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes -x 'META-INF/*test-monitor*'
  done
done
for dir in $T/aar/*/; do
  [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ] && RES_ARGS+=(-S "${dir}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $MANIFEST -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

VERSION_CODE=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' $MANIFEST)
VERSION_NAME=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' $MANIFEST)
cat > $T/generated-sources/r/${PKG//.//}/BuildConfig.java <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=$PKG
PROPS
