#!/usr/bin/env bash
# Links the app's resources and those of the unpacked AARs with Debian's aapt, writes R for each
# library package, puts each AAR's classes on the class path, and points Robolectric at the result.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
res=$target/aar-res gen=$target/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  # Robolectric's androidx.test:monitor belongs to the tests alone.
  classes=$target/classes
  [ "$name" = monitor ] && classes=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # The committed androidx.recyclerview.R stands, so no twin of it is generated.
  [ "$package" = androidx.recyclerview ] || packages+=("$package")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$res/$name"
  # This aapt rejects the <id> tag and lacks the API 31 attribute android:lStar.
  find "$res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  sources+=(-S "$res/$name")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -m -f -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" --auto-add-overlay \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The committed com.cydaria.pro.R stands; res/values/public.xml keeps its ids.
rm -f "$gen/com/cydaria/pro/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.cydaria.pro
EOF
