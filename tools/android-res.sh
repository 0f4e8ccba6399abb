#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/main (compile/runtime scope) and target/aar/test (test only).
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test-only AARs: target/test-classes), so javac and surefire see the classes;
#  2. patch the libraries' res/ for aapt 1 (AARs are made with aapt2);
#  3. aapt: R.java for the app and for every library package (same ids), and app.ap_;
#  4. write com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
base=$1   # ${project.basedir}
out=$2    # ${project.build.directory}
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $fw ]; then
  echo "aapt or $fw missing: apt-get install aapt android-framework-res unzip" >&2; exit 1
fi
manifest=$base/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

res=() pkgs=()
for scope in main test; do
  classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
  mkdir -p $classes
  for aar in $out/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf $dir && mkdir -p $dir && unzip -qo $aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      [ -f $jar ] && unzip -qo $jar -d $classes -x META-INF/MANIFEST.MF > /dev/null
    done
    if [ $scope = main ] && [ -d $dir/res ]; then
      res+=(-S $dir/res)
      pkgs+=("$(pkg_of $dir/AndroidManifest.xml)")
    fi
  done
done

# aapt 1 rejects three things aapt2 accepts in the libraries' res/:
#  <id name="x"/>                         -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/>   -> <attr name="android:x"/>  (redeclared framework attr)
#  forward references "@id/x" in layouts  -> "@+id/x"
find $out/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
find $out/aar/main -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

gen=$out/generated-sources/aapt
rm -rf $gen && mkdir -p $gen
assets=(); [ -d $base/src/main/assets ] && assets=(-A $base/src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
set -x
aapt package -f -m --auto-add-overlay \
  -M $manifest -I $fw -S $base/src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J $gen -F $out/app.ap_
{ set +x; } 2>/dev/null

mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$manifest
android_resource_apk=$out/app.ap_
android_custom_package=$(pkg_of $manifest)
P
