#!/bin/bash
# Builds the stand-ins for the native libraries (stubs/native) into target/native, for the
# machine's own architecture; tests find them through java.library.path.
set -euo pipefail
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p target/native
for src in stubs/native/*.c; do
  gcc -O2 -Wall -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "target/native/lib$(basename "$src" .c).so" "$src"
done
