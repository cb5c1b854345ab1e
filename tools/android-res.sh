#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, compiles the app's res with theirs through Debian's aapt
# into target/resources.ap_, writes the R classes of the library packages, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/aapt
mkdir -p $T/aar-unpacked $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools

res_args=()
packages=()
for scope in main test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar-unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
        [ $scope = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 refuses <id name="..."/> where it expects an item
            find "$dir/res" -path '*/values*/*.xml' -exec \
                sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$dir/res")
        fi
    done
done

# Debian's framework-res is Android 10 (API 29), which has no foregroundServiceType "microphone"
# (API 30): aapt gets a copy of the manifest without that attribute.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -rf $T/classes/META-INF $T/test-classes/META-INF
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.appcompat' | sort -u | paste -sd:)
# With --custom-package no R is written for the manifest's own package: the committed R.java stands,
# its ids pinned in res/values/public.xml.
aapt package -f -m -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
    -I $FRAMEWORK -J $T/generated-sources/aapt --custom-package androidx.appcompat \
    --extra-packages "$extra" --non-constant-id -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelrebex.voiceassistant
PROPS
