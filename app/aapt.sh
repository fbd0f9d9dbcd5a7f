#!/usr/bin/env bash
# Links the app's resources with the AARs' (unpacked by android-libs) using Debian's aapt against
# Debian's framework-res.apk: writes R for the app, the chat library and each AAR package, compiles
# it into the classes, and tells Robolectric where the manifest and linked resources are.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
libs="$top/android-libs/target"
gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(-S "$top/src/main/res")
for r in "$libs"/aar-res/*/res; do res_args+=(-S "$r"); done
packages=$(sort -u "$libs/aar-packages.txt" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/res.apk" \
  --extra-packages "com.fh.lib_androidchatwootweb:$packages"
javac -nowarn -encoding UTF-8 --release 17 -d "$target/classes" $(find "$gen" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=com.selvarix.mengman
PROPS
