#!/bin/bash
# Unpacks the support library AARs (their classes into target/classes, their res/ for aapt) and
# makes R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-unpacked
RES_ARGS=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-unpacked/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "../../aars/$name.aar")
		if [ -f "$dir/classes.jar" ]; then
			(cd $T/classes && jar xf "../aar-unpacked/$name/classes.jar")
		fi
	fi
	if [ -d "$dir/res" ]; then
		RES_ARGS+=(-S "$dir/res")
	fi
done
rm -rf $T/classes/META-INF
ASSETS=()
if [ -d src/main/assets ]; then
	ASSETS=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
	"${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	-F $T/resources.ap_ \
	--extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat
