#!/usr/bin/env bash
# Android side of the Maven build (run by maven-antrun at generate-sources):
# puts the AARs' classes on the class paths, makes the R classes and the resource apk with Debian's aapt,
# and writes the test_config.properties that Robolectric reads.
set -e
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/x" "$target/aar/res"
pkgs=(); resdirs=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); x="$target/aar/x/$name"
  if [ -f "$target/aar/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    touch "$x/.done"
  fi
  # Library resources whose R the library code uses, patched for aapt 10 inside target/ only.
  if [ "$out" = "$target/classes" ] && [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
    r="$target/aar/res/$name"
    if [ ! -d "$r" ]; then
      cp -r "$x/res" "$r"
      find "$r" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"\s*\/>/d' {} +
    fi
    resdirs+=(-S "$r")
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
gen="$target/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The first commit's R.java stays the app's R; public.xml pins the same ids.
rm -f "$gen/fr/brariro/soufflytv/R.java"
conf="$target/test-classes/com/android/tools"
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.brariro.soufflytv
PROPS
