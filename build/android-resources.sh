#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes), links the app's and the libraries'
# resources with Debian's aapt into R.java and the resources apk, writes the test config that
# gives Robolectric those binary resources, and makes the certificate of the local site stand-in.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  # The old support library gives classes only; its R classes come from the androidx resources.
  case $name in support-*|recyclerview-v7-*) continue ;; esac
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=".."/> in values; it takes the same as <item type="id" .../>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.pritetix.freebookdiscovery$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${resources[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pritetix.freebookdiscovery
CONFIG

# The site stand-in serves https with this certificate; the JVM trusts it through sites-trust.jks.
if [ ! -f "$target/sites.jks" ]; then
  hosts=$(grep -v localhost "$root/stubs/sites/hosts" | awk '{print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -keystore "$target/sites.jks" -storepass changeit -keypass changeit \
    -alias sites -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sites -ext "SAN=$hosts" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/sites.jks" -storepass changeit -alias sites -file "$target/sites.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/sites-trust.jks" -storepass changeit -alias sites \
    -file "$target/sites.cer" >/dev/null 2>&1
fi
