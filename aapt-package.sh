#!/usr/bin/env bash
# Packages src/main/res and the manifest with Debian's aapt into the resource apk that Robolectric loads, writes
# Robolectric's test_config.properties, and fails when an id that aapt assigns differs from the committed R.java's.
# Usage: aapt-package.sh [target dir]; with --update-public first, it rewrites res/values/public.xml from R.java
# for every resource that res/ defines.
set -euo pipefail
cd "$(dirname "$0")"
update=; [ "${1:-}" = --update-public ] && { update=1; shift; }
out=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
committed=src/main/java/nl/quanobex/telesto/planonpa/R.java
public=src/main/res/values/public.xml
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

package() { # $1: folder for aapt's R.java
    mkdir -p "$1"
    aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${assets[@]}" -I "$framework" \
        -F "$out/resources.ap_" -J "$1"
}
ids() { # "type name id" lines of an R.java
    awk '/final class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
         match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
             split(substr($0, RSTART + 4, RLENGTH - 4), kv, /[ =]+/); print type, kv[1], tolower(kv[2]) }' "$@" | sort
}

if [ -n "$update" ]; then
    rm -f "$public"; rm -rf "$out/aapt-all"; package "$out/aapt-all"
    styles=$(grep -rhoE '<style name="[^"]+"' src/main/res/values* | sed -E 's/.*name="([^"]+)"/\1/' | sort -u)
    {
        echo '<?xml version="1.0" encoding="utf-8"?>'
        echo '<!-- Pins each resource to the id that the committed R.java gives it (written by aapt-package.sh with its update option). -->'
        echo '<resources>'
        join <(ids "$out/aapt-all/R.java" | awk '{print $1"/"$2}') \
             <(ids "$committed" | awk '{print $1"/"$2, $3}') |
        while read -r key id; do
            type=${key%%/*}; name=${key#*/}
            if [ "$type" = style ]; then
                for s in $styles; do [ "${s//./_}" = "$name" ] && name=$s; done
            fi
            echo "    <public type=\"$type\" name=\"$name\" id=\"$id\" />"
        done
        echo '</resources>'
    } > "$public"
fi

rm -rf "$out/aapt-gen"; package "$out/aapt-gen"
differ=$(join -v1 <(ids "$out/aapt-gen/R.java" | awk '{print $1"/"$2"/"$3}') \
                  <(ids "$committed" | awk '{print $1"/"$2"/"$3}') || true)
if [ -n "$differ" ]; then
    echo "aapt assigns ids that differ from R.java (run aapt-package.sh --update-public):" >&2
    echo "$differ" >&2
    exit 1
fi

config="$out/test-classes/com/android/tools"; mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
EOF
