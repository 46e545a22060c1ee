#!/usr/bin/env bash
# Run by the build (generate-sources): puts the unpacked AARs' classes into target/classes, runs Debian's
# aapt over the app's and the libraries' resources (R for every package, target/resources.ap_), and tells
# Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-resources: $framework missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(-S "$top/src/main/res")
packages=()
rm -rf "$out/aar-res"
for file in "$out"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name/
  if [ ! "$aar" -nt "$file" ]; then
    rm -rf "$aar"; mkdir -p "$aar"; (cd "$aar" && jar xf "$file")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF module-info.class)
    done
  fi
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  # Three rewrites that Debian's aapt (v1) needs to read resources made by newer tools.
  mkdir -p "$out/aar-res/$name"
  cp -r "$aar/res" "$out/aar-res/$name/"
  find "$out/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
  find "$out/aar-res/$name/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$out/aar-res/$name/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

# The Fragmentation stand-in in stubs/ has no resources of its own; its R names the app's.
packages+=(me.yokeyword.fragmentation)
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" --auto-add-overlay \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"} "${assets[@]}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.mivotra.dejavu
EOF
