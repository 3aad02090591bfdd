#!/usr/bin/env bash
# Called by Maven (generate-sources) after the AARs were copied to target/aar/{main,test}.
# Puts each AAR's classes on its scope's class path, compiles the app's resources together with
# the AARs' into R.java (one per package) and target/resources.ap_ with Debian's aapt, and tells
# Robolectric where the manifest and the resources apk are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res_dirs=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar-unpacked/$scope/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        if [ "$scope" = main ]; then
            if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=se.solvetor.caractivities
EOF
