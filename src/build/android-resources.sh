#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths and packages the
# app's, Capacitor's and the AARs' res and assets with Debian's aapt for Robolectric.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q "$aar" -d "$dir"
    # Robolectric's own AARs go on the test class path only.
    classes=$target/test-classes
    [ -e "$target/aars/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 knows neither the <id/> shorthand nor attributes newer than its API-29 framework.
        find "$dir/res" -name '*.xml' -exec perl -0pi \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;' \
            -e 's#<(attr|item) name="android:(lStar|windowSplashScreen\w*)"(/>|>.*?</item>)##gs' {} +
        res+=(-S "$dir/res")
        packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A "$target/assets" -F "$target/app.ap_" -J "$target/generated-sources/r" --extra-packages "$packages"
# The app's committed R classes stay the project's own.
rm -f "$target/generated-sources/r/com/lorvilix/app/R.java" "$target/generated-sources/r/androidx/viewpager/R.java"
# androidx.core reads ColorStateListItem_android_lStar: it shares the index of the app's lStar.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
    's#(int ColorStateListItem_lStar ?= ?([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\2;#' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.lorvilix.app
PROPERTIES
