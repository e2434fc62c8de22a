/* libzeros_argon2: X448, ML-KEM-1024, (X)ChaCha20-Poly1305 and Argon2 for d.argon2 */
#ifndef ZEROS_ARGON2_LIBRARY_H
#define ZEROS_ARGON2_LIBRARY_H

#include <jni.h>

#include "../common/server.h"

/* set when the library is loaded; ML-KEM's server threads attach to it */
extern JavaVM *zeros_vm;

#endif
