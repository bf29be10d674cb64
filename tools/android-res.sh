#!/usr/bin/env bash
# Android resource step for the Maven build (runs in generate-sources, called by pom.xml).
#
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. puts the classes of main AARs into target/classes and of test-only AARs into
#     target/test-classes (Maven itself never puts an AAR on a class path)
#  3. compiles the app's and the AARs' res/ with Debian's aapt (v1) against Debian's
#     framework-res.apk -> target/android/resources.ap_ + R.java for the app package
#  4. writes an R.java for every library package (from the library's R.txt, with the
#     ids aapt gave in the merged table), like the Android Gradle plugin does
#  5. writes com/android/tools/test_config.properties for Robolectric
#
# Usage: android-res.sh <project basedir> <build directory>
# Needs: aapt, android-framework-res, unzip (Debian packages), awk, sed.
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
TARGET=$2
mkdir -p "$TARGET"
TARGET=$(cd "$TARGET" && pwd)
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
OUT=$TARGET/android
MIN_SDK=${ANDROID_MIN_SDK:-21}
TARGET_SDK=${ANDROID_TARGET_SDK:-29}

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# class folders are refilled from scratch each run (AAR classes + then the compilers' output)
rm -rf "$OUT" "$TARGET/classes" "$TARGET/test-classes"
mkdir -p "$OUT/aars" "$OUT/test-aars" "$OUT/gen" "$OUT/ids/values" "$OUT/test-resources/com/android/tools" \
         "$TARGET/classes" "$TARGET/test-classes"

# --- 1+2: unpack AARs, put their classes on the class paths --------------------------
main_aars=()
shopt -s nullglob
for f in "$TARGET"/aar/main/*.aar; do
  name=$(basename "$f" .aar)
  unzip -qo "$f" -d "$OUT/aars/$name"
  main_aars+=("$name")
  for j in "$OUT/aars/$name/classes.jar" "$OUT/aars/$name"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi
  done
done
for f in "$TARGET"/aar/test/*.aar; do
  name=$(basename "$f" .aar)
  [ -d "$OUT/aars/$name" ] && continue          # also a main dependency
  d=$OUT/test-aars/$name
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/test-classes"; fi
  done
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# --- 3: aapt --------------------------------------------------------------------------
# aapt v1 quirks in AAR resources made by aapt2:
#  - <id name="x"/> is unknown to aapt v1: write <item type="id" name="x"/>
#  - <attr name="android:foo" format="..."/> inside declare-styleable: aapt v1 takes
#    it as a redefinition of the framework attr: drop the format
#  - layouts use @id/x before @+id/x: declare every id up front (ids/values/ids.xml)
res_args=()
lib_pkgs=()
for name in "${main_aars[@]}"; do
  d=$OUT/aars/$name
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    for v in "$d"/res/values*/*.xml; do
      sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
             -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' \
             -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' "$v"
    done
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    lib_pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):$d/R.txt")
  fi
done
app_res_args=()
[ -d "$APP_RES" ] && app_res_args=(-S "$APP_RES")
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$APP_RES" "$OUT"/aars/*/res 2>/dev/null || true; } \
    | sed 's/@+id\///' | sort -u | sed 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$OUT/ids/values/ids.xml"
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  "${app_res_args[@]}" "${res_args[@]}" -S "$OUT/ids" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -J "$OUT/gen" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# --- 4: R.java for each library package ------------------------------------------------
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for entry in "${lib_pkgs[@]}"; do
  pkg=${entry%%:*}; rtxt=${entry#*:}
  [ "$pkg" = "$app_pkg" ] && continue
  dir=$OUT/gen/$(echo "$pkg" | tr . /)
  mkdir -p "$dir"
  # first file: merged symbols (type name -> value); second: the library's symbol list
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; kind[k] = $1; next }
    {
      k = $2 " " $3
      if (!(k in val) || seen[k]++) next
      if (!($2 in open)) { order[++n] = $2; open[$2] = 1 }
      line[$2] = line[$2] "        public static " (kind[k] == "int[]" ? "final int[] " : "final int ") $3 " = " val[k] ";\n"
    }
    END {
      printf "/* Generated by tools/android-res.sh from R.txt. Do not edit. */\npackage %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", order[i], line[order[i]]
      print "}"
    }' "$OUT/R.txt" "$rtxt" > "$dir/R.java"
done

# the code imports com.RescueMate.Driver.R too: the same resources under that name
mkdir -p "$OUT/gen/com/RescueMate/Driver"
sed 's/^package com\.obvalin;/package com.RescueMate.Driver;/' "$OUT/gen/com/obvalin/R.java" > "$OUT/gen/com/RescueMate/Driver/R.java"

# --- 5: Robolectric's build-system properties --------------------------------------------
cat > "$OUT/test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF

echo "android-res.sh: ${#main_aars[@]} AARs, ${#lib_pkgs[@]} library R classes, resources in $OUT/resources.ap_"
