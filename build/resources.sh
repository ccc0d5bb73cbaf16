#!/usr/bin/env bash
# Puts the support AARs' classes on the class path and links all resources with aapt:
# every R class (the app's, the AARs' and the library's com.zenmelin.common/sync) and one resource apk.
set -euo pipefail
base=$1; target=$base/target
rm -rf "$target/aar-x"; mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resargs=(); packages=com.zenmelin.common:com.zenmelin.sync
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$target/aar-x/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
rm -rf "$target/classes/META-INF"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
# the manifest declares the app's C2D_MESSAGE permission; its Manifest class is in the sources already
find "$target/generated-sources/r" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=nl.dralarex.bierapp
PROPS
# the stand-in for the native library bpsync, for this machine's JVM
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libbpsync.so" "$base/stubs/bpsync/bpsync.c" -lsodium
