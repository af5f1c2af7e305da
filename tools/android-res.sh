#!/bin/bash
# Turns the AARs that maven-dependency-plugin copied to target/aars/<scope>/ into
# what javac and Robolectric need:
#   - classes.jar (+ libs/*.jar) of compile-scope AARs -> target/classes
#   - classes.jar (+ libs/*.jar) of test-scope AARs    -> target/test-classes (androidx.test:monitor, ...)
#   - R.java for the app and for every AAR's package   -> target/generated-sources/r
#   - binary resources                                 -> target/resources.ap_
#   - com/android/tools/test_config.properties         -> target/test-classes
# Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "need Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

res=() pkgs=()
for scope in compile test; do
  [ "$scope" = compile ] && dest=$T/classes || dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    if [ $scope = compile ]; then
      pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
      [ -d "$d/res" ] && res+=(-S "$d/res")
    fi
  done
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
PROPS
