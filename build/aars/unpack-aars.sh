#!/usr/bin/env bash
# Merges the classes of every copied AAR (its classes.jar) and plain jar into one jar,
# and copies the res/ folders that aapt links against. $1 is the module's target folder.
set -euo pipefail
target=$1
rm -rf "$target/merged" "$target/res" "$target/tmp"
mkdir -p "$target/merged" "$target/res" "$target/tmp"
for lib in "$target"/libs/*; do
  name=$(basename "$lib")
  case "$name" in
    *.aar)
      dir="$target/tmp/${name%.aar}"
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$lib")
      [ -f "$dir/classes.jar" ] && (cd "$target/merged" && jar xf "$dir/classes.jar")
      [ -d "$dir/res" ] && cp -r "$dir/res" "$target/res/${name%.aar}"
      ;;
    org.jetbrains.*) ;;
    *.jar)
      (cd "$target/merged" && jar xf "$lib")
      ;;
  esac
done
rm -rf "$target/merged/META-INF"
jar cf "$target/aar-classes.jar" -C "$target/merged" .
