#!/bin/sh
# Android build steps Maven has no plugin for: unpack the AARs onto the class path, make R and the
# resource package with Debian's aapt, and make the stand-in servers' hosts file and certificate.
# Arguments: target dir, classes dir, framework-res.apk, stand-in address.
set -e
target=$1; classes=$2; framework=$3; address=$4
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$target/generated-sources/r" "$target/standin"

resdirs=""; packages=""
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs="$resdirs -S $dir/res"; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
packages="${packages#:}"

assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resdirs \
    ${packages:+--extra-packages $packages} -I "$framework" $assets \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

hosts=$(grep -v '^#' "$base/stubs/backend/hosts.txt" | grep .)
: > "$target/standin/hosts"
san=""
for h in $hosts; do
    echo "$address $h" >> "$target/standin/hosts"
    san="$san,dns:$h"
done
if [ ! -f "$target/standin/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "SAN=${san#,}" -storetype PKCS12 -keystore "$target/standin/standin.p12" \
        -storepass standin -keypass standin >/dev/null 2>&1
fi
