#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (their classes onto the class paths, their
# res dirs and packages for aapt), then has Debian's aapt write the R classes, the resources apk
# and the merged assets that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() pkgs=com.getcapacitor.android
for aar in "$T"/aars/*/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == */aars/test/* ]] && out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    # aapt v1 stops on <id name="x"/>; this is the same declaration in the form it reads.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# Debian's framework-res.apk is API 29: these attrs of newer APIs are declared with their API 35
# ids in a small package "android" that aapt reads beside it.
fw=$T/aar/framework-extra
mkdir -p "$fw/res/values"
echo '<manifest package="android"/>' > "$fw/AndroidManifest.xml"
{
  echo '<resources>'
  while read -r name format id; do
    echo "<attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
  done <<'ATTRS'
lStar float 0x01010647
windowSplashScreenBackground color 0x0101062c
windowSplashScreenAnimatedIcon reference 0x0101062d
windowSplashScreenAnimationDuration integer 0x0101062e
windowSplashScreenBrandingImage reference 0x0101062f
windowSplashScreenIconBackgroundColor color 0x01010630
ATTRS
  echo '</resources>'
} > "$fw/res/values/attrs.xml"
aapt package -f -x -M "$fw/AndroidManifest.xml" -S "$fw/res" -F "$fw/framework-extra.apk"

cp -r "$CAP/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$fw/framework-extra.apk" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" -A "$T/assets" 2>&1 |
  { grep -v -e 'entryCount' -e 'entry count' -e 'Package not found for resource' || true; }
# (those are aapt's notes on the API 35 ids above, which API 29 does not know)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.miretec.app
PROPS
