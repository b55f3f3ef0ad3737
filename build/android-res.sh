#!/usr/bin/env bash
# Gives the AARs that Maven resolved (target/aar/main, target/aar/test) to the build: their classes
# to the compilers and the tests (unpacked into target/classes and target/test-classes, which are on
# those class paths), their res/ to Debian's aapt, which makes R for the app's packages and theirs
# and the resource table that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/classes"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar dir, class output
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  rm -rf "$2/META-INF"
  return 0
}

# R is made for every package that the code imports R from, and for each AAR's package.
packages=(com.velnenor.cinemapro.common com.velnenor.album.cinema com.sonyericsson.album.video
          com.velnenor.calibration.lib)
res_args=(-S "$root/src/main/res")
for aar in "$target"/aar/main/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt refuses <id name="x"/> in values; it takes <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  dir=$work/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.velnenor.cinemapro
PROPS
