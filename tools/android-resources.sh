#!/bin/bash
# Build step run by Maven (generate-sources): expands the AARs that Maven copied into target/aars and
# target/test-aars onto the class paths, compiles the resources of the AARs and of src/main/res with
# Debian's aapt2, links them with the ids that the hand-written R.java files give, generates R for the
# packages that have no R.java, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x $T/res-flat $T/generated-sources/r
rm -rf $T/res-flat/* $T/generated-sources/r/*

expand() {  # $1 = folder of AARs, $2 = class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qq -o "$j" 2>/dev/null -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || [ $? -eq 11 ]
    done
  done
}
expand $T/aars $T/classes
expand $T/test-aars $T/test-classes

# library resources (framework-res.apk is API 29: it lacks android:lStar, which androidx.core names,
# and what the folders for API 30 and up name)
packages=d.recent_updates
libs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v([3-9][0-9])(-.*)?' -exec rm -rf {} +
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
    grep -rlq '<macro ' "$d/res" && perl tools/expand-macros.pl $(grep -rl 'macro' "$d/res")
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$(basename "$aar" .aar).zip"
    libs+=(-R "$T/res-flat/$(basename "$aar" .aar).zip")
  fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip

# stable ids from the hand-written R.java files (decimal or hex); a resource named with dots stands with '_' in R
awk '
  function num(s,  i, v) { if (s !~ /^0x/) return s; v = 0; s = tolower(substr(s, 3)); for (i = 1; i <= length(s); i++) v = v * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1; return v }
  FNR == 1 { xml = (FILENAME ~ /\.xml$/) }
  xml { while (match($0, /name="[^"]*\.[^"]*"/)) { n = substr($0, RSTART + 6, RLENGTH - 7); k = n; gsub(/\./, "_", k); real[k] = n; $0 = substr($0, RSTART + RLENGTH) } next }
  /static final class [a-z]+/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  type != "styleable" && /public static int [A-Za-z0-9_]+ = (0x[0-9a-fA-F]+|[0-9]+);/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /= (0x[0-9a-fA-F]+|[0-9]+)/); id = num(substr($0, RSTART + 2, RLENGTH - 2))
    ids[type "/" name] = id
  }
  END { for (k in ids) { split(k, p, "/"); n = (p[2] in real) ? real[p[2]] : p[2]; printf "com.bratania.apksigner:%s/%s = 0x%08x\n", p[1], n, ids[k] } }
' $(find src/main/res -name '*.xml' -path '*/values*') $(find src/main/java -name R.java) | sort > $T/stable-ids.txt

# assets stay stored where the app opens them as file descriptors (d.sp.RafProvider: the .jar)
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FRAMEWORK \
  --stable-ids $T/stable-ids.txt --non-final-ids --auto-add-overlay --min-sdk-version 21 \
  --java $T/generated-sources/r --extra-packages "$packages" "${libs[@]:1}" -R $T/res-flat/app.zip \
  -A src/main/assets --no-compress-regex '\.jar$'
# the R of packages that have a hand-written R.java stays the hand-written one
for r in $(cd src/main/java && find . -name R.java); do rm -f "$T/generated-sources/r/$r"; done
# androidx.core reads android:lStar of a color state list item before its own lStar; without the
# framework attribute both name the library's one
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *\)public static int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' {} +

mkdir -p $T/test-classes/com/android/tools $T/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.bratania.apksigner
PROPS
