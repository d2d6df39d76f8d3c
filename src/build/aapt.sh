#!/bin/bash
# Turns the app's Android resources, with those of the AARs it uses, into R classes and a
# resources package (Debian's aapt against framework-res.apk), puts each AAR's classes on the
# class path (target/classes), and gathers the assets (src/main/assets, and stubs/www as www/).
# Maven calls it in generate-sources, after the AARs are copied into target/aar-files.
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/../.." && pwd)"

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aars"
resdirs=()
packages=()
for file in "$target"/aar-files/*.aar; do
    name="$(basename "$file" .aar)"
    if [ ! -d "$target/aars/$name" ]; then
        unzip -qo "$file" -d "$target/aars/$name"
    fi
done
for aar in "$target"/aars/*/; do
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt (v1) can't read <id name="x"/> in values
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
        resdirs+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf "$target/assets"
mkdir -p "$target/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
[ -d "$base/stubs/www" ] && cp -r "$base/stubs/www" "$target/assets/www"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_" \
    -A "$target/assets"
