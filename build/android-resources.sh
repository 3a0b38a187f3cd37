#!/usr/bin/env bash
# Build step run by Maven (generate-sources): brings the AARs that maven-dependency-plugin copied
# (target/aar-files) onto the class paths, and makes R.java and the resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

for file in "$T"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  if [ ! -d "$T/aars/$name" ]; then
    unzip -qo "$file" -d "$T/aars/$name"
    # aapt (v1) knows ids only as <item type="id">, not the <id> tag that newer AARs use, and its
    # framework-res (API 29) has no android:lStar (API 31), which core's ColorStateListItem names
    find "$T/aars/$name" -path '*/res/values*' -name '*.xml' -exec \
      sed -i -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' \
             -e '/<attr name="android:lStar"\/>/d' {} +
  fi
done

# androidx.test's monitor, which Robolectric needs, goes to the test class path
for file in "$T"/test-aar-files/*.aar; do
  [ -f "$file" ] && unzip -qo "$file" classes.jar -d "$T/test-aar-files" && unzip -qo "$T/test-aar-files/classes.jar" -d "$T/test-aar-classes"
done

res_args=()
packages=()
for aar in "$T"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
    res_args+=(-S "${aar}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.melsatix
PROPS
