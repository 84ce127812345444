#!/bin/bash
# Unpacks the AARs that Maven copied (target/aar-files, target/aar-test-files) into target/aar/<groupId.artifactId>/,
# puts their classes into target/classes (tests' AARs: target/test-classes), and links the app's resources with
# theirs in one aapt call (Debian's aapt, Android 10): R sources for the app and every library package, and the
# resource APK that Robolectric reads. Run by the pom at generate-sources: build/aar.sh BASEDIR BUILD_DIR
set -euo pipefail
shopt -s nullglob
base=$1
out=$2
aars=$out/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aars" "$out/classes" "$out/test-classes"

# 1. Unpack each AAR once; aapt 1 does not read the short form <id name=".."/> of newer AARs.
for f in "$out"/aar-files/*.aar "$out"/aar-test-files/*.aar; do
    d=$aars/$(basename "$f" .aar)
    [ "$d/.unpacked" -nt "$f" ] && continue
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    find "$d" -path '*/res/values*' -name '*.xml' -print0 \
        | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    touch "$d/.unpacked"
done

# 2. Classes: support-compat first, so that androidx.core's copies of the classes they share win.
stamp=$out/classes/.aar-classes
if [ ! -e "$stamp" ] || [ -n "$(find "$aars" -name .unpacked -newer "$stamp")" ]; then
    compat=com.android.support.support-compat
    for name in $compat $(cd "$out/aar-files" && ls | sed 's/\.aar$//' | grep -vx $compat); do
        for j in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
            unzip -qqo "$j" -x 'META-INF/*' -d "$out/classes"
        done
    done
    for f in "$out"/aar-test-files/*.aar; do
        unzip -qqo "$aars/$(basename "$f" .aar)/classes.jar" -x 'META-INF/*' -d "$out/test-classes"
    done
    touch "$stamp"
fi

# 3. One aapt call; app res first (it wins). support-compat's res duplicates androidx.core's: its R comes
#    from --extra-packages alone.
args=()
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
packages=(android.support.compat)
for f in "$out"/aar-files/*.aar; do
    d=$aars/$(basename "$f" .aar)
    [ -d "$d/res" ] && [ "$d" != "$aars/com.android.support.support-compat" ] && args+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")

gen=$out/aapt-r
rm -rf "$gen"
mkdir -p "$gen" "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${args[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$gen" \
    -F "$out/resources.ap_"

# Copy only the R files that changed, so that javac does not rebuild everything each time.
(cd "$gen" && find . -name R.java) | while read -r f; do
    cmp -s "$gen/$f" "$out/generated-sources/r/$f" && continue
    mkdir -p "$(dirname "$out/generated-sources/r/$f")"
    cp "$gen/$f" "$out/generated-sources/r/$f"
done

# 4. Where Robolectric finds the manifest and the resource APK (added to the test resources by the pom).
conf=$out/generated-test-resources/robolectric/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.valsazo.khmersong
PROPS
