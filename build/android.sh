#!/bin/sh
# Android build steps Maven has no plugin for: the unpacked AARs' classes onto the class path,
# R and the resources apk from Debian's aapt, and the native stand-in library with gcc.
# Usage: build/android.sh <build dir> <framework-res.apk> <java home>
set -e
out=$1; framework=$2; jhome=$3
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/native"

res=""; pkgs="com.dalrorio"
for file in "$out"/aar-files/*.aar; do
  aar="$out/aars/$(basename "$file" .aar)"
  [ -d "$aar" ] || { mkdir -p "$aar"; (cd "$aar" && jar xf "$file"); }
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && jar xf "$aar/classes.jar")
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && (cd "$out/classes" && jar xf "$lib"); done
  if [ -d "$aar/res" ]; then
    res="$res -S $aar/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs:$pkg"
  fi
done
rm -rf "$out/classes/META-INF"

assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -0 ogg -0 wav -0 mp3 -0 mp4 -0 pdf -0 zip \
  -M src/main/AndroidManifest.xml -S src/main/res $res $assets -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/app-resources.apk" --extra-packages "$pkgs"

gcc -shared -fPIC -O2 -o "$out/native/libremotecontrol.so" stubs/native/remotecontrol.c \
  -I"$jhome/include" -I"$jhome/include/linux" -lpthread
