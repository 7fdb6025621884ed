#!/bin/sh
# Run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes, and links the project's resources with theirs through Debian's
# aapt: R for every package in target/generated-sources/r, the rest in target/resources.apk (read
# by Robolectric through src/test/resources/com/android/tools/test_config.properties).
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/resources.apk
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
# android:lStar (API 31) is used by androidx.core and missing from Debian's framework-res.apk.
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -F $T/lstar.apk
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> in values files; it takes the same as an item.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $d/res"
    fi
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
    --extra-packages "${PKGS#:}" -F $T/resources.apk 2>&1 | grep -v 'entry count inconsistent' || true
[ -f $T/resources.apk ]
