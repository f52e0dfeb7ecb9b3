#!/usr/bin/env bash
# Build step run by Maven (antrun): each AAR unpacked and its classes put in target/classes,
# R and the resource APK from aapt, Robolectric's test config, and the certificate of the panel
# stand-in. Usage: resources.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
mkdir -p "$target/classes"
res_args=(); packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    # aapt v1 does not know the <id> tag that some AARs use
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=xyz.caihongyun.app
PROPS

# The panel stand-in's certificate, for every name that stubs/hosts maps
if [ ! -f "$target/panel.p12" ]; then
    san=$(awk '/^[0-9]/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
    keytool -genkeypair -alias panel -keyalg RSA -keysize 2048 -validity 3650 -dname CN=panel.example \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$target/panel.p12" -storepass changeit -keypass changeit
fi
