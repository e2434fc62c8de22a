/*
 * d.argon2.X448 over OpenSSL's X448 (RFC 7748). A key travels as seven 64-bit parts, part i
 * holding bytes 8i..8i+7 little-endian; make_* answer a handle to a 56-byte key (0 on failure),
 * which get_key_part reads and free_key frees.
 */
#include "library.h"

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <stdlib.h>
#include <string.h>

#define SIZE 56

static void from_parts(const jlong parts[7], unsigned char key[SIZE])
{
	for (int part = 0; part < 7; part++)
		for (int i = 0; i < 8; i++)
			key[part * 8 + i] = (unsigned char) ((uint64_t) parts[part] >> (8 * i));
}

static jlong to_handle(const unsigned char key[SIZE])
{
	unsigned char *handle = malloc(SIZE);
	if (handle == NULL)
		return 0;
	memcpy(handle, key, SIZE);
	return (jlong) (intptr_t) handle;
}

JNIEXPORT jboolean JNICALL Java_d_argon2_X448_free_1key(JNIEnv *env, jclass cls, jlong key)
{
	(void) env, (void) cls;
	if (key == 0)
		return JNI_FALSE;
	OPENSSL_cleanse((void *) (intptr_t) key, SIZE);
	free((void *) (intptr_t) key);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_d_argon2_X448_get_1key_1part(JNIEnv *env, jclass cls, jlong key, jbyte index)
{
	(void) env, (void) cls;
	const unsigned char *bytes = (const unsigned char *) (intptr_t) key;
	uint64_t part = 0;

	if (bytes == NULL || index < 0 || index > 6)
		return 0;
	for (int i = 7; i >= 0; i--)
		part = part << 8 | bytes[index * 8 + i];
	return (jlong) part;
}

JNIEXPORT jlong JNICALL Java_d_argon2_X448_make_1public_1key(JNIEnv *env, jclass cls,
	jlong n0, jlong n1, jlong n2, jlong n3, jlong n4, jlong n5, jlong n6)
{
	(void) env, (void) cls;
	const jlong parts[7] = {n0, n1, n2, n3, n4, n5, n6};
	unsigned char private_key[SIZE], public_key[SIZE];
	size_t len = SIZE;
	jlong handle = 0;

	from_parts(parts, private_key);
	EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X448, NULL, private_key, SIZE);
	if (key != NULL && EVP_PKEY_get_raw_public_key(key, public_key, &len) == 1 && len == SIZE)
		handle = to_handle(public_key);
	EVP_PKEY_free(key);
	OPENSSL_cleanse(private_key, SIZE);
	return handle;
}

JNIEXPORT jlong JNICALL Java_d_argon2_X448_make_1shared_1key(JNIEnv *env, jclass cls,
	jlong p0, jlong p1, jlong p2, jlong p3, jlong p4, jlong p5, jlong p6,
	jlong q0, jlong q1, jlong q2, jlong q3, jlong q4, jlong q5, jlong q6)
{
	(void) env, (void) cls;
	const jlong private_parts[7] = {p0, p1, p2, p3, p4, p5, p6};
	const jlong public_parts[7] = {q0, q1, q2, q3, q4, q5, q6};
	unsigned char private_key[SIZE], public_key[SIZE], shared[SIZE];
	size_t len = SIZE;
	jlong handle = 0;

	from_parts(private_parts, private_key);
	from_parts(public_parts, public_key);
	EVP_PKEY *own = EVP_PKEY_new_raw_private_key(EVP_PKEY_X448, NULL, private_key, SIZE);
	EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X448, NULL, public_key, SIZE);
	EVP_PKEY_CTX *ctx = own != NULL ? EVP_PKEY_CTX_new(own, NULL) : NULL;

	/* OpenSSL refuses a peer key of small order (an all-zero secret): then 0 is answered */
	if (ctx != NULL && peer != NULL && EVP_PKEY_derive_init(ctx) == 1
			&& EVP_PKEY_derive_set_peer(ctx, peer) == 1 && EVP_PKEY_derive(ctx, shared, &len) == 1
			&& len == SIZE)
		handle = to_handle(shared);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(peer);
	EVP_PKEY_free(own);
	OPENSSL_cleanse(private_key, SIZE);
	OPENSSL_cleanse(shared, SIZE);
	return handle;
}
