#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test} into something
# javac/kotlinc/Robolectric can use, without the Android SDK:
#   * classes.jar (+ libs/*.jar) of main AARs  -> target/classes       (compile + test class path)
#   * classes.jar (+ libs/*.jar) of test AARs  -> target/test-classes  (test class path only)
#   * Debian's aapt (Android 10) compiles app res + all AAR res into target/android/resources.ap_
#     and writes R.java for the app package and for every library package (same ids everywhere)
#     into target/generated-sources/aapt
#   * target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
#     resources APK and the manifest are (the file AGP would write).
# Usage: prepare-android.sh <project basedir> <project build dir>
# Env:   AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk), APP_PACKAGE
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:?APP_PACKAGE not set}
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "prepare-android: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "prepare-android: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

X=$OUT/aar-exploded
GEN=$OUT/generated-sources/aapt
AND=$OUT/android
STAMP=$OUT/aar-exploded.stamp

# --- 1. explode AARs, merge their classes (skipped when the AAR list and this script are unchanged) ----
# (a copied AAR keeps its old time, so the stamp holds the list of AARs as well)
aar_list=$( (ls "$OUT"/aar/main/*.aar "$OUT"/aar/test/*.aar 2>/dev/null || true) | xargs -r -n1 basename)
if [ ! -f "$STAMP" ] || [ "$BASE/tools/prepare-android.sh" -nt "$STAMP" ] || [ ! -d "$OUT/classes/androidx" ] \
   || [ "$aar_list" != "$(cat "$STAMP")" ]; then
  rm -rf "$X"; mkdir -p "$X" "$OUT/classes" "$OUT/test-classes"
  for scope in main test; do
    dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
    for aar in "$OUT/aar/$scope"/*.aar; do
      d=$X/$scope/$(basename "$aar" .aar)
      mkdir -p "$d"
      unzip -qq -o "$aar" -d "$d" -x 'jni/*' 'prefab/*' 'lint.jar' 'META-INF/*' 2> >(grep -v 'filename not matched' >&2)
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        # class files + META-INF/*.kotlin_module (kotlinc needs those for top-level functions)
        unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2> >(grep -v 'filename not matched' >&2)
      done
    done
  done
  printf '%s\n' "$aar_list" > "$STAMP"
fi

# --- 2. resources: app res first (wins), then every AAR that has res/ -------------------------------------
rm -rf "$GEN" "$AND"; mkdir -p "$GEN" "$AND/assets"
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$X"/main/* "$X"/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | sed -n 1p)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library needs its R class whenever its R.txt lists symbols (its own or inherited)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# aapt from Android 10 does not know attributes added after API 29. Library resources that
# mention them are patched in the exploded copy (never in the AARs themselves).
fix_res() {
  # android:lStar (API 31) in androidx.core color state lists -> app-namespace attr lStar (core defines it)
  grep -rl --include='*.xml' 'android:lStar' "$X" 2>/dev/null | xargs -r sed -i 's/android:lStar/lStar/g' || true
  # aapt2 shorthand <id name="x"/> -> aapt1 form <item type="id" name="x"/>
  grep -rl --include='*.xml' '<id name=' "$X" 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'  || true
}
fix_res

[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$AND/assets/"

# aapt from Android 10 does not know foregroundServiceType flags added after API 29 (health, API
# 34): it compiles a copy of the manifest without them. Robolectric reads the manifest itself.
mkdir -p "$AND" && sed 's/|health"/"/' "$MANIFEST" > "$AND/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$AND/AndroidManifest.xml" "${res_args[@]}" \
  -A "$AND/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$AND" \
  -F "$AND/resources.ap_" 2>"$AND/aapt.log" || { cat "$AND/aapt.log" >&2; exit 1; }
grep -v '^[[:space:]]*$' "$AND/aapt.log" >&2 || true
# R classes kept in src/main/java (their ids fixed by res/values/public.xml) replace aapt's copies
(cd "$BASE/src/main/java" && find . -name R.java) | while read -r r; do rm -f "$GEN/$r"; done
# Library bytecode still reads R.styleable.<X>_android_lStar (e.g. androidx.core ColorStateListInflaterCompat);
# alias it to the app-namespace lStar index produced by the rename in fix_res, or that code throws NoSuchFieldError.
grep -rl --include=R.java '_lStar = ' "$GEN" | xargs -r sed -i -E \
  's/^([[:space:]]*public static final int )([A-Za-z0-9_]+)_lStar = ([0-9]+);/&\n\1\2_android_lStar = \3;/' || true

# --- 3. Robolectric's build-system contract (what AGP writes for unit tests) -----------------------------
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$AND/assets
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "prepare-android: $(ls "$X"/main | wc -l) main AARs, $(ls "$X"/test | wc -l) test AARs, R for ${#pkgs[@]} library packages"
