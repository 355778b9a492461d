#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes and res/), links the app's manifest, res/ and assets
# with theirs through Debian's aapt, writes R.java for the app and each library package, and tells
# Robolectric where the linked resources are.  Arguments: AAR folder, framework-res.apk, target folder.
set -euo pipefail
aars=$1 framework=$2 target=$3
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
rm -rf "$aars/classes" "$aars/res" "$target/generated-sources/r"
mkdir -p "$aars/classes" "$aars/res" "$aars/test-config/com/android/tools" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$aars"/files/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$aars/classes" -x 'META-INF/*'
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "$aars/res/$name"
    res_args+=(-S "$aars/res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
  fi
  rm -rf "$tmp"
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$app/assets" ] && assets=(-A "$app/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$aars/resources.ap_"
cat > "$aars/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$aars/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_custom_package=com.evvotia.md
PROPS
