#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar, compiles the app's and the libraries'
# resources with aapt, builds the libraries' R classes and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for kind in main test; do
  out=$T/classes
  [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$kind" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    dir=$T/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt (API 29) rejects <id name=.../> and attributes newer than API 29.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java keeps the app's ids; the generated copy must agree with it, then goes.
app_r=$T/gen/com/obtazo/pos/owner/R.java
for id in $(grep -o '= [0-9]*;' src/main/java/com/obtazo/pos/owner/R.java | tr -dc '0-9\n'); do
  grep -qi "$(printf '0x%x' "$id")" "$app_r" || { echo "R id $id drifted from aapt's" >&2; exit 1; }
done
rm "$app_r"
# androidx.core reads this field; aapt v1 names it after the API 29 attribute it dropped.
find "$T/gen" -name R.java -exec sed -i \
  's#public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n    public static final int ColorStateListItem_android_lStar=\1;#' {} +
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obtazo.pos.owner
PROPS
