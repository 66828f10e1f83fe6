#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes in target/classes, generates R with Debian's aapt, writes the settings Robolectric reads
# and makes the API stand-in's self-signed certificate.
set -euo pipefail
base="$1"
password="$2"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages="lu.aldeza.push"
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=lu.aldeza.dev
PROPS

if [ ! -f "$target/api-trust.p12" ]; then
    rm -f "$target/api.p12" "$target/api.crt"
    keytool -genkeypair -keystore "$target/api.p12" -storetype PKCS12 -storepass "$password" \
        -alias api -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.wastecal.example" -ext SAN=dns:api.wastecal.example
    keytool -exportcert -keystore "$target/api.p12" -storepass "$password" -alias api -file "$target/api.crt"
    keytool -importcert -noprompt -keystore "$target/api-trust.p12" -storetype PKCS12 -storepass "$password" \
        -alias api -file "$target/api.crt"
fi
