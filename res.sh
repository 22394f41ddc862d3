#!/usr/bin/env bash
# Links src/main/res with the AARs' res into target/camlink.apk (Robolectric reads it), unpacks the
# AARs' classes into target/classes and compiles their R classes there. Maven runs it in
# generate-sources, after copy-dependencies has put the AARs in target/aar.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/gen" && mkdir -p "$t/classes" "$t/gen"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt 1 knows neither the short <id name=.../> nor API 31's android:lStar.
  find "$d/res" -name 'values*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
    -e '/<attr name="android:lStar"/d' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F "$t/camlink.apk" -J "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed com/altarel/camlink/R.java stays; only the androidx R classes are compiled.
rm -rf "$t/gen/com/altarel"
find "$t/gen" -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar\(.*\)$/&\n\1android_lStar\2/' {} +
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
