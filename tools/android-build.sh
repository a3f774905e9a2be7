#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run by exec-maven-plugin at generate-sources:
# unzips the AndroidX AARs that dependency:copy-dependencies left in <target>/aar, puts their classes
# in <target>/android-classes (outside the jar), compiles the resources with Debian's aapt into the
# apk Robolectric loads, and writes R (this library's for main, AndroidX's for the tests) and the
# Robolectric test config.
set -euo pipefail
target=$1
work=$target/aar-unzipped
classes=$target/android-classes
rm -rf "$work" "$classes" "$target/generated-sources/r" "$target/generated-test-sources/r" "$target/r"
mkdir -p "$work" "$classes" "$target/generated-sources/r" "$target/generated-test-sources/r" "$target/r"

res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

# aapt v1 reads neither <id> tags, format= on redefined android: attrs, nor android:lStar (API 31):
# the last becomes a local float attr so the styleable field AndroidX reads keeps its name.
find "$work" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +

# The example app's manifest merged with this library's permissions: Robolectric reads the apk's.
manifest=$target/AndroidManifest.xml
{
    sed '/<application/,$d' example/AndroidManifest.xml
    grep '<uses-permission' src/main/AndroidManifest.xml
    sed -n '/<application/,$p' example/AndroidManifest.xml
} > "$manifest"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/r" -F "$target/resources.apk"

mv "$target/r/com" "$target/generated-sources/r/"
mv "$target/r/androidx" "$target/generated-test-sources/r/"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$manifest
android_custom_package=com.solvilio.cmbsdktoolkit
EOF
