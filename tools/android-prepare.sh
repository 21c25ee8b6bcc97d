#!/usr/bin/env bash
# Build step (generate-sources): unpacks the library AARs that Maven copied into target/aar-files, puts their classes on
# the class path (target/classes, test-only ones in target/test-classes), and runs aapt over the app's and the
# libraries' resources: R.java for every package into target/generated-sources/r and the resources apk that
# Robolectric reads (target/resources.ap_, named in test_config.properties).
set -euo pipefail
pkg=$1; framework=$2; kotlin_module_skip=$3; jetify=$4
root=$(pwd); t=$root/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # $1 aar file, $2 classes dir
  local name; name=$(basename "$1" .aar); local dir=$t/aars/$name
  [ -d "$dir" ] && return
  mkdir -p "$dir/jar-classes"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dir/jar-classes" || [ $? -eq 11 ]
  done
  if [[ $name =~ $kotlin_module_skip ]]; then find "$dir/jar-classes" -name '*.kotlin_module' -delete; fi
  if [[ $name =~ $jetify ]]; then java -cp "$t/tools/*" tools/Jetify.java "$dir/jar-classes"; fi
  cp -a "$dir/jar-classes/." "$2/"
}
for aar in "$t"/aar-files/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar-files/test/*.aar; do
  [ -f "$t/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

res_args=(); packages=()
for aar in "$t"/aar-files/main/*.aar; do
  dir=$t/aars/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} --custom-package "$pkg" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" $( [ -d src/main/assets ] && echo "-A src/main/assets" )

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
