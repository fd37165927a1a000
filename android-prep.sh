#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after dependency:copy-dependencies put every
# aar/apklib dependency (incl. transitive ones) into target/android-deps.
#  - aar classes.jar (+ libs/*.jar) -> target/classes (androidx.test ones -> target/test-classes)
#  - apklib src/ -> target/generated-sources/apklib (compiled with the app)
#  - aapt: R.java for the app + every library package, and the binary resource apk
#  - Robolectric's test_config.properties pointing at that apk
set -euo pipefail
cd "$(dirname "$0")"
T=target; D=$T/android-deps; U=$T/android-unpacked; G=$T/generated-sources
rm -rf "$U" "$G/r" "$G/apklib"
mkdir -p "$U" "$G/r" "$G/apklib" "$T/classes" "$T/test-classes/com/android/tools"
RES=(-S src/main/res); PKGS=()
for f in "$D"/*.aar "$D"/*.apklib; do
  n=$(basename "$f"); x="$U/$n"; mkdir -p "$x"; unzip -qo "$f" -d "$x"
  case "$n" in
    monitor-*|espresso-idling-resource-*) unzip -qo "$x/classes.jar" -d "$T/test-classes"; continue ;;
  esac
  if [ "${n##*.}" = aar ]; then
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  fi
  [ -d "$x/src" ] && cp -r "$x/src/." "$G/apklib/"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    RES+=(-S "$x/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# javac vs android-all: LinearLayout has a (hidden) protected hasDividerBeforeChildAt(int); rename the
# private copy in ViewPagerIndicator so it does not clash (same runtime behaviour as on a device).
[ -f "$G/apklib/com/viewpagerindicator/IcsLinearLayout.java" ] &&
  sed -i 's/\bhasDividerBeforeChildAt\b/icsHasDividerBeforeChildAt/g' "$G/apklib/com/viewpagerindicator/IcsLinearLayout.java"
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"  # from the unzipped jars
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${RES[@]}" -A src/main/assets -J "$G/r" -F "$T/resources.ap_"
# The app keeps its own com.zalberen.Manifest (the permission names it uses).
rm -f "$G/r/com/zalberen/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalberen
P
