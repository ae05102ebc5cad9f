#!/usr/bin/env bash
# Unpacks the AAR libraries Maven copied into target/aars (classes into the class path, res/ for aapt),
# then makes the R classes and the resource apk with Debian's aapt, and the Robolectric test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
res_args=() packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/aar-res/$name
    mkdir -p "$out"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" >/dev/null 2>&1 || true
    dest=$T/classes
    case "$name" in androidx.*) dest=$T/test-classes ;; esac
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -x "META-INF/*" -d "$dest" >/dev/null 2>&1 || true
    if [ $dest = $T/classes ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=tap.unclege.autoclick.autotap.deeptown
PROPS
