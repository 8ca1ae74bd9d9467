#!/usr/bin/env bash
# Build step for the Android side, run by Maven in generate-sources: unpacks each AndroidX AAR
# (classes onto the class path, resources for aapt), then links src/main/res with Debian's aapt
# (with src/main/resources as its assets: Compose resources read their fonts from there) into
# target/resources.apk and generates the libraries' R classes. Robolectric reads the APK
# through com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$gen"

if [ ! -f "$t/aar/.unpacked" ]; then
  for a in "$t"/aars/*.aar; do
    n=$(basename "$a" .aar); d=$t/aar/$n
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    case $n in androidx.test*|*ui-test*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt 1 takes no <id name="x"/> shorthand.
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      # android:lStar (API 31) is not in the framework-res aapt links against.
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d'
    fi
  done
  touch "$t/aar/.unpacked"
fi

# The library packages whose R classes the AARs' code looks up.
pkgs=""; res_args=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && [ "$(ls -A "$d/res")" ] || continue
  case $(basename "$d") in androidx.test*|*ui-test*) continue ;; esac
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/resources" \
  -J "$gen" --extra-packages "$pkgs" -F "$t/resources.apk"
# The committed com.dalrolix.app.R stays the only app R.
rm -f "$gen/com/dalrolix/app/R.java"
# core's ColorStateListItem lost android:lStar above: it takes the index of the app's own lStar attr.
corer=$gen/androidx/core/R.java
if [ -f "$corer" ]; then
  idx=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);.*/\1/p' "$corer" | head -1)
  if [ -n "$idx" ]; then sed -i "s/\(public static final int ColorStateListItem_lStar = \)/public static final int ColorStateListItem_android_lStar = $idx;\n        \1/" "$corer"; fi
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.dalrolix.app
P

