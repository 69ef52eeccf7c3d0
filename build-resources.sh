#!/usr/bin/env bash
# Called by the build (pom.xml) from target/: unpacks the support library's AARs, puts their classes
# on the class path, and has Debian's aapt make R for the app and for each AAR's package, with the
# resource apk that Robolectric loads.
set -e
S=() P=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    mkdir -p "$d" classes
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d classes; fi
    done
    if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
    P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
