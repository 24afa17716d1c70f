#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the AARs' classes on the class paths and runs
# Debian's aapt for R (the app's and the AARs' packages) and the resource apk Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_dirs=()
packages=()
# $1: folder of copied AARs in repository layout, $2: where their classes go, $3: folder to skip duplicates from
unpack() {
  local from=$1 classes=$2 skip=${3:-}
  [ -d "$from" ] || return 0
  for aar in $(cd "$from" && find . -name '*.aar' | sort); do
    if [ -n "$skip" ] && [ -f "$skip/$aar" ]; then continue; fi
    # group/artifact/version/file.aar -> group.artifact (runtime-1.1.1 is in two groups)
    local name
    name=$(dirname "$(dirname "${aar#./}")" | tr / .)
    local dir="$T/aar/$name"
    unzip -qqo "$from/$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # 11: the jar holds no META-INF to leave out
      [ -f "$jar" ] && { unzip -qqo "$jar" -d "$classes" -x "META-INF/*" || [ $? -eq 11 ]; }
    done
    if [ "$classes" = "$T/classes" ]; then
      [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes" "$T/aars/main"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" -A src/main/assets \
  --extra-packages "$extra" -S src/main/res "${res_dirs[@]}"

here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_custom_package=in.zapr.zapreuropredictor
PROPS
