#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars: their classes go into $1/classes,
# their res/ into $1/aar-res/<name>/res (rewritten where Debian's aapt v1 cannot read the aapt2
# dialect), and their package names into $1/aar-packages.txt.
set -euo pipefail
target=$1
rm -rf "$target/aar" "$target/aar-res"
mkdir -p "$target/aar" "$target/aar-res" "$target/classes"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  rm -rf "$target/classes/META-INF"
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$target/aar-packages.txt"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$target/aar-res/$name/res"
    mkdir -p "$(dirname "$res")"
    cp -r "$dir/res" "$res"
    # <id name=".."/> is aapt2's; aapt v1 reads <item type="id" name=".."/>.
    # android: attributes inside a declare-styleable may not redefine their format for aapt v1.
    find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e \
      's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g'
    # aapt v1 cannot forward-reference ids: declare every @+id the library uses.
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$res" | sed 's/@+id\///' | sort -u || true)
    if [ -n "$ids" ]; then
      mkdir -p "$res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
        echo '</resources>'; } > "$res/values/aapt1-ids.xml"
    fi
  fi
done
