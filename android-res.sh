#!/usr/bin/env bash
# Called by the pom (generate-sources). Does what the Android Gradle plugin would do for a Robolectric run:
#  - explode every AAR copied to target/aar/{main,test}
#  - put AAR classes.jar (+ libs/*.jar) on the class path by unpacking them into target/classes
#    (main/runtime AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  - merge app res + AAR res with aapt v1 -> R.java (app + every library package) and a resources apk
#  - write com/android/tools/test_config.properties so Robolectric finds manifest + apk
# usage: android-res.sh <basedir> <builddir> <app.package>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
R_MODE=${R_MODE:-stubs}  # stubs | extra-packages (see below)
MAX_API=${MAX_API:-29}   # resource folders qualified -vNN with NN > MAX_API are dropped (aapt v1 / API 29 can't compile them)

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

EXP=$OUT/aar/exploded
GEN=$OUT/generated-sources/r
CFG=$OUT/generated-test-resources/android/com/android/tools
APK=$OUT/resources.ap_
rm -rf "$EXP" "$GEN"; mkdir -p "$EXP" "$GEN" "$CFG" "$OUT/classes" "$OUT/test-classes"

# the sources both compilers read: src/main/java less the paths (globs) listed in build-excludes.txt
rm -rf "$OUT/src-main"; cp -r "$BASE/src/main/java" "$OUT/src-main"
while read -r pat; do
  case "$pat" in ''|'#'*) continue;; esac
  (cd "$OUT/src-main" && rm -f $pat)
done < "$BASE/build-excludes.txt"

unpack_jars() {  # $1 exploded aar dir, $2 destination classes dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$2" -x "META-INF/*" "module-info.class" 2>/dev/null || unzip -q -o "$j" -d "$2"
  done
}

res_args=(); pkgs=()
shopt -s nullglob
for aar in "$OUT"/aar/main/*.aar; do
  name=$(basename "$aar" .aar); d=$EXP/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_jars "$d" "$OUT/classes"
  lpkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    for rd in "$d"/res/*; do
      v=$(basename "$rd" | grep -oE -- '-v[0-9]+$' | tr -dc 0-9 || true)
      if [ -n "$v" ] && [ "$v" -gt "$MAX_API" ]; then rm -rf "$rd"; fi
    done
    # aapt2-only syntax -> aapt v1 syntax (same meaning):
    #   <id name="x"/>                          -> <item type="id" name="x"/>
    #   <attr format="..." name="android:foo"/> -> <attr name="android:foo"/>  (v1 reads it as a redefinition)
    #   <dimen name="x">30%</dimen>             -> <item name="x" type="dimen" format="fraction">30%</item>
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    #   "@id/x" forward references in layouts etc. -> "@+id/x" (v1 can't resolve an id declared later in the file)
    find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    res_args+=(-S "$d/res")
  fi
  # every library whose code may reference its own R class gets one (same ids as the app)
  if [ -n "$lpkg" ] && [ "$lpkg" != "$PKG" ] && [ -s "$d/R.txt" ]; then pkgs+=("$lpkg"); fi
done

# test-only AARs: classes only (their res are not part of the app)
for aar in "$OUT"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$OUT/aar/main/$name.aar" ] && continue
  d=$EXP/test-$name; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_jars "$d" "$OUT/test-classes"
done

assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
libpkgs=$(printf '%s\n' "${pkgs[@]}" | sort -u)
extra=(); [ "$R_MODE" = extra-packages ] && extra=(--extra-packages "$(echo $libpkgs | tr ' ' :)")

set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  "${extra[@]}" \
  -F "$APK"
set +x

# R classes for the libraries (R_MODE=stubs, default). 'aapt --extra-packages a:b:c' (R_MODE=extra-packages)
# writes a full copy of the app's R.java per library (~2.4 MB each, 67 MB here, ~+8 s javac). Instead each
# library R gets empty inner classes extending the app's (JVM field resolution searches superclasses, so a
# library's precompiled 'getstatic androidx/appcompat/R$attr.foo' finds com.example.feas.R$attr.foo).
if [ "$R_MODE" = stubs ]; then
APP_R=$GEN/${PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$APP_R"
types=$(sed -n 's/^ *public static class \([A-Za-z_]*\) {.*/\1/p' "$APP_R")
for p in $libpkgs; do
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
fi

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
EOF
echo "android-res.sh: $(ls "$OUT"/aar/main/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) library res dirs, R for $PKG + ${#pkgs[@]} packages"
