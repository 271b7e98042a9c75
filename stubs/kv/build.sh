#!/usr/bin/env bash
# Builds the native engine's stand-in from javac's JNI headers (target/jni): libkv.so, kvds and kvms
# in target/obj/t$ARCH, and target/kvrun/ctests, the working directory that kv.Test expects.
set -euo pipefail
cd "$(dirname "$0")/../.."
obj=target/obj/t${ARCH:-linux64}
mkdir -p "$obj" target/kvrun/ctests
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cat target/jni/kv_*.h | awk -f stubs/kv/gen.awk > target/jni/kv.c
gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$obj/libkv.so" target/jni/kv.c stubs/kv/cbytes.c
gcc -O1 -o "$obj/kvds" stubs/kv/placeholder.c
cp "$obj/kvds" "$obj/kvms"
