#!/bin/sh
# Unpacks the library AARs (classes onto the class path, res/ into aapt) and makes R and resources.apk.
set -e
T=${1:-target}; mkdir -p $T; T=$(cd $T && pwd)
A=$T/aar
S=""; P=""
mkdir -p $T/classes $T/generated-sources/r
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $f)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk --extra-packages ${P#:}
# The sources hold the app's own Manifest class: drop the Manifest classes aapt makes from the manifest's <permission>
find $T/generated-sources/r -name Manifest.java -delete
