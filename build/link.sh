#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars) onto the class path and links
# the merged resources with Debian's aapt into the resource APK that Robolectric loads.
#   $1  Capacitor's src/main folder (from the npm package @capacitor/android)
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/r"

res=() packages=(com.getcapacitor.android)
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  # classes of main AARs go with the app's classes, Robolectric's test AARs with the tests'
  case $aar in */test-aars/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  case $aar in */test-aars/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read aapt2's short form <id name=".."/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  # every library whose code may use its own R gets one
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r "$cap/assets/." "$t/assets/"
cp -r src/main/assets/. "$t/assets/"

link() {  # manifest, output, further aapt arguments
  aapt package -f --auto-add-overlay -M "$1" -F "$2" "${@:3}" \
    -S src/main/res -S "$cap/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk
}
link src/main/AndroidManifest.xml "$t/app-resources.ap_" -m -J "$t/generated-sources/r" -A "$t/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the app's own R.java, with its fixed numbers, stays in src/main/java
rm "$t/generated-sources/r/com/elbetix/app/R.java"

abs=$(pwd)/$t
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$abs/app-resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$abs/assets
PROPS

# Fixtures for the update test: the app's manifest as a newer build and as another app's; the
# server stand-in's https key and the trust store that the tests and the start hand to Java.
f=$t/fixtures
mkdir -p "$f"
sed 's/android:versionCode="1"/android:versionCode="2"/' src/main/AndroidManifest.xml > "$f/AndroidManifest.xml"
link "$f/AndroidManifest.xml" "$f/update.apk"
link "$f/AndroidManifest.xml" "$f/other.apk" --rename-manifest-package com.elbetix.other
if [ ! -f "$f/trust.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$f/server.p12" -storetype PKCS12 -storepass fixtures
  keytool -exportcert -alias server -keystore "$f/server.p12" -storepass fixtures -file "$f/server.cer"
  keytool -importcert -noprompt -alias server -file "$f/server.cer" -keystore "$f/trust.p12" \
    -storetype PKCS12 -storepass fixtures
fi
