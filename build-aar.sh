#!/bin/bash
# Run by Maven at generate-sources. Unpacks each AAR that Maven resolved: its classes go to
# target/classes (runtime AARs) or target/test-classes (test-only AARs). Then Debian's aapt makes R
# for the app and every library package, and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/aapt $T/aapt
mkdir -p $T/aar $T/aapt/assets $T/classes $T/test-classes $T/generated-sources/aapt
main=":$(cat $T/aar-main.txt):"
res=() pkgs=() n=0
for aar in $(tr ':' ' ' < $T/aar-test.txt); do
    n=$((n + 1)); d=$T/aar/$n
    unzip -qo "$aar" -d $d
    out=$T/test-classes
    if [[ $main == *":$aar:"* ]]; then
        out=$T/classes
        [ -d $d/res ] && res+=(-S $d/res)
        [ -d $d/assets ] && cp -r $d/assets/. $T/aapt/assets/
        pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
    fi
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $T/aapt/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/aapt -F $T/aapt/resources.ap_
