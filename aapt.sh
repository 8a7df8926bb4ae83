#!/bin/bash
# Android resource step of the Maven build. exec-maven-plugin runs it in generate-sources, after
# dependency:copy-dependencies has copied every AAR to target/aars/<scope>/. Argument: the target dir.
# Each AAR is unpacked to target/aar/<name>/ and its classes.jar into target/classes (test-scope AARs:
# target/test-classes). aapt merges app + library res/ and assets/, writes R.java (final ids) for the
# app and for each library package whose code uses its own R, and packs target/resources.ap_.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29 (Debian android-framework-res)
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt.sh: run .ci/run or apt-get install aapt android-framework-res unzip" >&2
  exit 1
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res) assets=(-A src/main/assets) pkgs=()
for f in "$T"/aars/*/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qq -o "$f" -d "$d"
  case $f in */aars/compile/*|*/aars/provided/*|*/aars/system/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  unzip -qq -o "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Some classes.jar entries carry mode 0000, which only root can read.
chmod -R u+rwX "$T/aar" "$T/classes" "$T/test-classes"
# An R.java only for library packages whose R the library bytecode uses.
for j in "$T"/aar/*/classes.jar; do unzip -p "$j"; done > "$T/aar/classes.bin"
used=()
for p in "${pkgs[@]}"; do grep -aqF "${p//.//}/R\$" "$T/aar/classes.bin" && used+=("$p"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${used[*]}")"
rm -rf "$T/aars"   # so that an AAR dropped or re-versioned in the pom is not picked up again next build
