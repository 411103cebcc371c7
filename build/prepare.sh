#!/usr/bin/env bash
# Android steps Maven has no plugin for: the sources to compile, the AARs' classes and the resources.
#  1. target/main-src: src/main/java less the files listed in excluded-sources.txt.
#  2. Each AAR's classes.jar and libs/*.jar unpacked into target/classes (test AARs: target/test-classes).
#  3. aapt2 compiles src/main/res and each AAR's res, links them against Debian's framework-res.apk into
#     target/resources.ap_, and writes the libraries' R classes to target/generated-sources/r.
#  4. Robolectric's test_config.properties points at the manifest and the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/main-src && mkdir -p $T/main-src
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
  | grep -vxF -f <(grep -v '^#' excluded-sources.txt | sed '/^$/d') \
  | (cd src/main/java && xargs cp --parents -t ../../../$T/main-src)

unpack() { # $1 aar folder, $2 class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d=$T/aar-x/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && continue
    rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # framework-res.apk is API 29: newer qualifiers and attributes cannot link against it
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
    fi
    touch "$d/.done"
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

mkdir -p $T/res-compiled
libs=() pkgs=()
for aar in $T/aar/main/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  z=$T/res-compiled/$(basename "$d").zip
  [ -f "$z" ] || aapt2 compile --dir "$d/res" -o "$z"
  libs+=(-R "$z")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml $T/res-compiled/app.zip "${libs[@]}" \
  --auto-add-overlay --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o $T/resources.ap_
# The first commit's R.java is the app's R class; aapt2 pins each resource to its id through public.xml.
rm -f $T/generated-sources/r/com/caltania/cmod/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.caltania.cmod
PROPS
