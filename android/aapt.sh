#!/usr/bin/env bash
# Links the app's res/ with Capacitor's and every unpacked AAR's res/ into the resource package
# that Robolectric's binary mode reads, writes R for the libraries' packages (the app's own R.java
# is committed and stays), and puts the AARs' classes into this module's classes.
# Called by pom.xml in generate-sources, from this folder.
set -euo pipefail
app=../src/main
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets"

res=(-S "$app/res" -S "$cap/res")
packages=com.getcapacitor.android
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    # aapt2's <id name=".."/> is written in aapt's form.
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*/values*' -exec \
        sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
    res+=(-S "$aar/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done

# Each library's R is the one aapt writes below, with this package's ids.
find "$out/classes" \( -name R.class -o -name 'R$*.class' \) -delete
cp -r "$cap/assets/." "$out/assets/"
[ -d "$app/assets" ] && cp -r "$app/assets/." "$out/assets/"

# aapt (Android 10) can't read android-all 15's jar, nor link core 1.7+'s android:lStar against
# Debian's framework-res.apk: it links against android-all 14's framework resources instead.
(cd "$out/framework" && jar c0Mf ../framework-res.zip AndroidManifest.xml resources.arsc)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$app/AndroidManifest.xml" "${res[@]}" -A "$out/assets" \
    -I "$out/framework-res.zip" -F "$out/app.ap_" \
    -J "$out/generated-sources/r" --extra-packages "$packages"
rm -f "$out/generated-sources/r/com/cyvoria/music/R.java"

here=$(pwd)
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$here/$out/app.ap_
android_merged_manifest=$here/$app/AndroidManifest.xml
android_merged_assets=$here/$out/assets
android_custom_package=com.cyvoria.music
PROPS
