#!/usr/bin/env bash
# Called by Maven in generate-sources. Puts the classes of the AARs that the dependency plugin
# copied into target/aar/main and target/aar/test (all scopes) on the class paths, compiles their
# resources and the app's with aapt2, and links them against Debian's framework-res.apk and the
# attributes in stubs/.
# Writes target/resources.apk, the library R classes (the app's R stays R.java, whose ids are
# pinned with --stable-ids) and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res $T/generated-sources/r && mkdir -p $T/res $T/classes $T/test-classes $T/generated-sources/r

packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  dir=${aar%.aar}
  out=$T/classes
  if [[ $aar == $T/aar/test/* ]]; then [ -f $T/aar/main/${aar##*/} ] && continue; out=$T/test-classes; fi
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  if [ $out = $T/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res/$(basename "$dir").zip"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# The framework attributes newer than Debian's framework-res.apk (stubs/android-attrs).
aapt2 compile --dir stubs/android-attrs/res -o $T/android-attrs.zip
aapt2 link -x -o $T/android-attrs.apk --manifest stubs/android-attrs/AndroidManifest.xml \
  -I $FRAMEWORK $T/android-attrs.zip

# R.java's ids, one "package:type/name = id" line each; styles take dots.
awk '/static final class/ { type = $5 }
     /public static int/ { gsub(/;/, ""); name = $4; if (type == "style") gsub(/_/, ".", name)
                           print "app.quareza.android:" type "/" name " = " $6 }' \
  src/main/java/app/quareza/android/R.java > $T/stable-ids.txt

aapt2 compile --dir src/main/res -o $T/app-res.zip
libs=(); for z in $T/res/*.zip; do libs+=(-R "$z"); done
aapt2 link -o $T/resources.apk --manifest src/main/AndroidManifest.xml \
  -I $FRAMEWORK -I $T/android-attrs.apk --warn-manifest-validation --auto-add-overlay \
  "${libs[@]}" -R $T/app-res.zip --stable-ids $T/stable-ids.txt --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $T/generated-sources/r/app/quareza/android/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=app.quareza.android
PROPS
