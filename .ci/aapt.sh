#!/usr/bin/env bash
# Unpacks the AARs that the build copied (classes.jar, res/, manifest), then makes R (for the app under its four package names and for the support libraries) and the resource apk
# that Robolectric loads, with Debian's aapt. Called by the build (pom.xml, exec-maven-plugin).
set -euo pipefail
base=$1 aar=$2 rdir=$3 apk=$4 framework=$5
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -f "$d/classes.jar" ] && [ "$d/classes.jar" -nt "$f" ] && continue
  mkdir -p "$d" && unzip -q -o "$f" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && touch "$d/classes.jar"
done
libs=(appcompat-v7 design recyclerview-v7 cardview-v7 support-compat support-media-compat transition coordinatorlayout ultra-ptr android-gif-drawable)
args=(-S "$base/src/main/res")
for l in "${libs[@]}"; do [ -d "$aar/$l/res" ] && args+=(-S "$aar/$l/res"); done
pkgs=com.yc.mxxs:com.core.sdk:com.sx.wxpay
for m in "$aar"/*/AndroidManifest.xml; do
  p=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" --extra-packages "$pkgs" -F "$apk" 2> >(grep -v 'libpng warning' >&2)
