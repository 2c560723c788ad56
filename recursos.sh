#!/usr/bin/env bash
# Packages the manifest, res/, assets and the libraries' own resources with Debian's aapt (v1)
# into target/talsafen.ap_, the resource package that Robolectric loads, and writes the
# libraries' R classes. R.java of com.talsafen stays as committed: res/values/public.xml gives
# aapt its ids. Run by Maven (generate-sources) after the AARs are unpacked into target/aar.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
res=target/recursos
gen=target/generated-sources/r
rm -rf "$res" "$gen" target/pruebas
mkdir -p "$res" "$gen" target/pruebas

# Each library's res/, with the two edits aapt v1 needs.
capas=(-S src/main/res)
paquetes=()
for lib in "$aar"/*/; do
  [ -d "$lib/res" ] || continue
  nombre=$(basename "$lib")
  cp -r "$lib/res" "$res/$nombre"
  find "$res/$nombre" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  capas+=(-S "$res/$nombre")
  paquetes+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

# The manifest packaged for the tests, as a debug build merges it: the app's, with what
# ui-test-manifest adds (the empty ComponentActivity that createComposeRule starts).
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > target/pruebas/AndroidManifest.xml
aapt package -f --auto-add-overlay -M target/pruebas/AndroidManifest.xml "${capas[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/talsafen.ap_ -m -J "$gen" --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
# The app's own R is the committed R.java: only the libraries' R classes are compiled.
rm -rf "$gen/com/talsafen"
echo "recursos: target/talsafen.ap_ with ${#paquetes[@]} libraries' resources"
