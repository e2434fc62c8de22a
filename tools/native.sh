#!/bin/bash
# Builds the project's native libraries from src/main/c with gcc, for the machine it runs on, into
# the class path resources that d.native_library_loader.NativeLibraryLoader loads:
#   d/argon2/libzeros_argon2.so  d.argon2: X448 (OpenSSL), ML-KEM-1024 (Bouncy Castle, through JNI),
#                                XChaCha20-/ChaCha20-Poly1305 (libsodium), Argon2 (libargon2)
#   d/zstd/libzstd_dick.so       codec.zstd.Zstd (libzstd)
# Each answers the version of its version file (src/main/resources/d/<lib>/version).
# Run by Maven (process-classes): tools/native.sh OUTPUT_DIR [JAVA_HOME]
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target/classes}

# jni.h: the JDK that runs the build, else an installed OpenJDK 17 of any architecture
jni=""
for home in "${2:-}" "${JAVA_HOME:-}" /usr/lib/jvm/java-17-openjdk-*; do
  if [ -n "$home" ] && [ -f "$home/include/jni.h" ]; then jni=$home/include; break; fi
done
if [ -z "$jni" ]; then
  echo "native.sh: found no jni.h (Debian: openjdk-17-jdk-headless)" >&2
  exit 1
fi

# -D flags of a version file's MAJOR.MINOR.PATCH
version() {
  local major minor patch
  IFS=. read -r major minor patch < <(head -n 1 "$1" | tr -d '[:space:]')
  echo "-DVERSION_MAJOR=$major -DVERSION_MINOR=$minor -DVERSION_PATCH=$patch"
}

# build LIBRARY VERSION_FILE SOURCES... -- LIBS...: skipped while the library is newer than its inputs
build() {
  local lib=$1 version_file=$2; shift 2
  local sources=() libs=()
  while [ "$1" != -- ]; do sources+=("$1"); shift; done; shift
  libs=("$@")
  if [ -f "$lib" ] && [ -z "$(find "${sources[@]}" src/main/c/common/server.h "$(dirname "${sources[-1]}")" "$version_file" "$0" -newer "$lib" | head -n 1)" ]; then
    return
  fi
  mkdir -p "$(dirname "$lib")"
  # shellcheck disable=SC2046
  gcc -std=gnu11 -O2 -fPIC -fvisibility=hidden -shared -Wall -Wextra -pthread -Wl,-z,defs \
    -I"$jni" -I"$jni/linux" $(version "$version_file") \
    "${sources[@]}" -o "$lib" "${libs[@]}"
}

build "$out/d/argon2/libzeros_argon2.so" src/main/resources/d/argon2/version \
  src/main/c/common/server.c src/main/c/argon2/*.c -- -lsodium -lcrypto -largon2
build "$out/d/zstd/libzstd_dick.so" src/main/resources/d/zstd/version \
  src/main/c/common/server.c src/main/c/zstd/*.c -- -lzstd
