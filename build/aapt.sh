#!/usr/bin/env bash
# Runs Debian's aapt once: R.java for the app's package and every library package (TARGET/generated-sources/r) and
# the resource apk that Robolectric reads (TARGET/resources.ap_). App res first, then each library's res; the assets
# merged into TARGET/merged-assets.
set -euo pipefail
main=$1 aars=$2 t=$3 framework=$4
res=() packages=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# the assets of the libraries and the app's own, merged as the Android build does (the app's win)
rm -rf "$t/merged-assets" && mkdir -p "$t/merged-assets"
for d in "$aars"/*/assets "$main/assets"; do
  if [ -d "$d" ]; then cp -r "$d"/. "$t/merged-assets"/; fi
done
assets=(-A "$t/merged-assets")
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  "${assets[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
