#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the AARs that Maven copied, puts their
# classes on the class path, makes R with Debian's aapt, tells Robolectric where the manifest and
# resources are, and makes the TLS key of the local server in stubs/ with a trust store for the
# JVM of the tests.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/stub-tls
res=()
packages=ixdara.eboundservices.com.ixdara
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$packages"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.eboundservices.ixdara
EOF
cd $t/stub-tls
if [ ! -f trust.p12 ]; then
  hosts=dns:localhost,dns:news.google.com,dns:api.example,dns:tvservice.example,dns:videoservice.example
  hosts+=,dns:media.example,dns:images.example,dns:news.example,dns:wallpapers.example
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=$hosts -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore server.p12 -storepass changeit -file stub.cer
  keytool -importcert -noprompt -alias stub -file stub.cer -keystore trust.p12 -storetype PKCS12 \
    -storepass changeit
fi
