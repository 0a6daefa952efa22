#!/bin/sh
# Builds the native stand-ins (lib<name>.so from <name>.c beside this script).
# Usage: build.sh JAVA_HOME OUTPUT_DIR
set -e
here=$(dirname "$0")
mkdir -p "$2"
for src in "$here"/*.c; do
	name=$(basename "$src" .c)
	gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -o "$2/lib$name.so" "$src"
done
