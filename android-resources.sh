#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that pom.xml copies to target/aars, puts their classes
# on the class path (target/classes, target/test-classes for test-aars) and runs Debian's aapt on the app's
# and the libraries' res/ to make R and the resource table Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/aar-ids $T/generated-sources/r
mkdir -p $T/aar $T/aar-ids/values $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, classes dir
    local dir=$T/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null; done
    return 0
}

res_args=()
packages=()
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 10 reads no aapt2-only syntax: <id name=...> and format= on re-declared android: attrs.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:[A-Za-z]*"\)/<attr \1/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
for aar in $T/test-aars/*.aar; do unpack "$aar" $T/test-classes; done

# Library layouts use ids before declaring them: declare every id of the libraries once.
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    cat $T/aar/*/R.txt | awk '$1 == "int" && $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > $T/aar-ids/values/ids.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S $T/aar-ids "${res_args[@]}" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

# Class path for checking single files with javac outside Maven.
echo "$T/classes:$(cat $T/deps-cp.txt)" > $T/cp.txt
