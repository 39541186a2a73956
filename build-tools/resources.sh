#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes onto the class path, their res into the resource
# step) and runs Debian's aapt to make R and the resource apk that Robolectric loads.
# Usage: resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; build=$2
rm -rf "$build/aar-x"; mkdir -p "$build/aar-x" "$build/classes" "$build/test-classes" "$build/generated-sources/r"
resdirs=(); pkgs=()
for scope in main test; do
  dest=$build/classes; [ $scope = test ] && dest=$build/test-classes
  for aar in "$build/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$build/aar-x/$(basename "$aar" .aar); mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ $scope = main ] && [ -d "$x/res" ]; then
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resdirs+=(-S "$x/res")
      if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" -J "$build/generated-sources/r" \
  -F "$build/resources.apk"
