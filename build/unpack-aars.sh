#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into TARGET/aars: classes.jar and libs/*.jar into
# TARGET/classes, the rest (res, R.txt, AndroidManifest.xml) into TARGET/aar/NAME, whose res is then edited for
# Debian's aapt (v1): no format on android: attrs, <item type="id"> for <id>, "@+id/" for "@id/" in layouts.
set -euo pipefail
t=$1
# done already for these AARs
if [ -f "$t/aar/.done" ] && [ -z "$(find "$t/aars" -newer "$t/aar/.done")" ]; then exit 0; fi
rm -rf "$t/aar" && mkdir -p "$t/classes" "$t/aar"
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
      's{(<attr\b[^>]*>)}{my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; $a}ge;
       s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done
touch "$t/aar/.done"
