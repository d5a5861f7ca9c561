#!/bin/bash
# Run by Maven (pom.xml) before compiling. Unpacks the AARs that copy-dependencies put in
# target/aar/<scope>, puts their classes into target/classes (target/test-classes for test AARs),
# and links the app's and the libraries' resources with aapt into R.java for each package and
# target/res.apk, which Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd target
res=() packages=
for aar in aar/*/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes
  [[ $aar == aar/test/* ]] && classes=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  if [ -s "$dir/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    # aapt v1 reads neither <id name=…> items, a format on an android: attribute nor a forward @id/.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${packages#:}" -J generated-sources/r -F res.apk
