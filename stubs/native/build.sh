#!/bin/sh
# Builds the stand-ins for the native audio libraries into $1 (libaecmsdk.so, libagcsdk.so,
# libnsmsdk.so). The JDK's include folder is found from javac (JAVA_HOME may be unset).
set -e
out="$1"
mkdir -p "$out"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
cd "$(dirname "$0")"
for lib in aecmsdk agcsdk nsmsdk; do
	if [ ! -f "$out/lib$lib.so" ] || [ "$lib.c" -nt "$out/lib$lib.so" ] || [ passthrough.h -nt "$out/lib$lib.so" ]; then
		gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$lib.so" "$lib.c"
	fi
done
