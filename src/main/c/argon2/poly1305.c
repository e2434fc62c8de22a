/*
 * d.argon2.Poly1305 over libsodium: XChaCha20-Poly1305 and ChaCha20-Poly1305, both the IETF
 * constructions (RFC 8439; XChaCha20 as libsodium's crypto_aead_xchacha20poly1305_ietf).
 *
 * Encryption server: reads key (32 bytes), nonce (24 or 12), associated data, plain text (blobs);
 * writes the cipher text, then the tag (16 bytes).
 * Decryption server: reads key, nonce, associated data, tag, cipher text; writes the plain text,
 * or None when the tag does not match.
 *
 * XChaCha20.Stream: reads key, nonce, associated data, then blobs of input until None; writes
 * blobs of output, then None. Encryption writes the cipher text and last the tag, which gives the
 * same bytes as the one-shot cipher text followed by its tag; decryption reads such bytes, holds
 * back the last 16 as the tag and writes the plain text as it goes, then None when the tag
 * matches, or the integer 1 in its place when it does not (which makes the Kotlin reader throw).
 */
#include "library.h"

#include <sodium.h>
#include <stdlib.h>
#include <string.h>

#define KEY_SIZE 32
#define TAG_SIZE 16
#define XNONCE_SIZE 24
#define NONCE_SIZE 12
#define CHUNK 8192

/* in bytes; the Kotlin side sends at most what a byte[] holds */
#define MAX_DATA ((size_t) INT32_MAX)

typedef struct {
	uint8_t key[KEY_SIZE];
	uint8_t nonce[XNONCE_SIZE];
	uint8_t *aad;
	size_t aad_len;
} header;

static int read_header(conn *c, header *h, size_t nonce_size)
{
	h->aad = NULL;
	if (nr_read_blob_exact(c, h->key, KEY_SIZE) != 0 || nr_read_blob_exact(c, h->nonce, nonce_size) != 0)
		return -1;
	return nr_read_blob(c, &h->aad, &h->aad_len, MAX_DATA);
}

static void clear_header(header *h)
{
	sodium_memzero(h->key, KEY_SIZE);
	free(h->aad);
}

static void encrypt(conn *c, int extended)
{
	header h;
	uint8_t *plain = NULL, *cipher = NULL, tag[TAG_SIZE];
	size_t len;

	if (read_header(c, &h, extended ? XNONCE_SIZE : NONCE_SIZE) != 0 || nr_read_blob(c, &plain, &len, MAX_DATA) != 0)
		goto done;
	cipher = malloc(len + 1);
	if (cipher == NULL)
		goto done;
	if (extended)
		crypto_aead_xchacha20poly1305_ietf_encrypt_detached(cipher, tag, NULL, plain, len, h.aad, h.aad_len, NULL, h.nonce, h.key);
	else
		crypto_aead_chacha20poly1305_ietf_encrypt_detached(cipher, tag, NULL, plain, len, h.aad, h.aad_len, NULL, h.nonce, h.key);
	if (nr_write_blob(c, cipher, len) == 0)
		nr_write_blob(c, tag, TAG_SIZE);
done:
	if (plain != NULL)
		sodium_memzero(plain, len);
	free(plain);
	free(cipher);
	clear_header(&h);
}

static void decrypt(conn *c, int extended)
{
	header h;
	uint8_t *plain = NULL, *cipher = NULL, tag[TAG_SIZE];
	size_t len;
	int refused;

	if (read_header(c, &h, extended ? XNONCE_SIZE : NONCE_SIZE) != 0 || nr_read_blob_exact(c, tag, TAG_SIZE) != 0
			|| nr_read_blob(c, &cipher, &len, MAX_DATA) != 0)
		goto done;
	plain = malloc(len + 1);
	if (plain == NULL)
		goto done;
	if (extended)
		refused = crypto_aead_xchacha20poly1305_ietf_decrypt_detached(plain, NULL, cipher, len, tag, h.aad, h.aad_len, h.nonce, h.key);
	else
		refused = crypto_aead_chacha20poly1305_ietf_decrypt_detached(plain, NULL, cipher, len, tag, h.aad, h.aad_len, h.nonce, h.key);
	if (refused != 0)
		nr_write_none(c);
	else
		nr_write_blob(c, plain, len);
	sodium_memzero(plain, len);
done:
	free(plain);
	free(cipher);
	clear_header(&h);
}

static void serve_xchacha20_encryption(conn *c, void *arg)
{
	(void) arg;
	encrypt(c, 1);
}

static void serve_xchacha20_decryption(conn *c, void *arg)
{
	(void) arg;
	decrypt(c, 1);
}

static void serve_chacha20_encryption(conn *c, void *arg)
{
	(void) arg;
	encrypt(c, 0);
}

static void serve_chacha20_decryption(conn *c, void *arg)
{
	(void) arg;
	decrypt(c, 0);
}

/*
 * The stream: XChaCha20-Poly1305 (IETF) spelled out over libsodium's parts, so that it can run
 * chunk by chunk: subkey = HChaCha20(key, nonce[0..16]), nonce' = 0^4 || nonce[16..24]; block 0
 * of ChaCha20(subkey, nonce') gives the Poly1305 key, the data is XORed from block 1 on; the tag
 * is Poly1305 over aad, pad, cipher text, pad, le64(aad length), le64(cipher text length).
 */
typedef struct {
	uint8_t subkey[crypto_stream_chacha20_ietf_KEYBYTES];
	uint8_t nonce[crypto_stream_chacha20_ietf_NONCEBYTES];
	uint8_t block[64];
	size_t used;
	uint32_t counter;
	crypto_onetimeauth_poly1305_state mac;
	uint64_t aad_len;
	uint64_t len;
} stream;

static const uint8_t ZEROS[64];

static void stream_init(stream *s, const header *h)
{
	uint8_t mac_key[64];

	crypto_core_hchacha20(s->subkey, h->nonce, h->key, NULL);
	memset(s->nonce, 0, 4);
	memcpy(s->nonce + 4, h->nonce + 16, 8);
	crypto_stream_chacha20_ietf(mac_key, sizeof mac_key, s->nonce, s->subkey);
	crypto_onetimeauth_poly1305_init(&s->mac, mac_key);
	sodium_memzero(mac_key, sizeof mac_key);
	s->used = sizeof s->block;
	s->counter = 1;
	s->len = 0;
	s->aad_len = h->aad_len;
	crypto_onetimeauth_poly1305_update(&s->mac, h->aad, h->aad_len);
	crypto_onetimeauth_poly1305_update(&s->mac, ZEROS, (16 - h->aad_len % 16) % 16);
}

static void stream_xor(stream *s, uint8_t *out, const uint8_t *in, size_t n)
{
	for (size_t i = 0; i < n; i++) {
		if (s->used == sizeof s->block) {
			crypto_stream_chacha20_ietf_xor_ic(s->block, ZEROS, sizeof s->block, s->nonce, s->counter++, s->subkey);
			s->used = 0;
		}
		out[i] = in[i] ^ s->block[s->used++];
	}
}

static void stream_tag(stream *s, uint8_t tag[TAG_SIZE])
{
	uint8_t lengths[16];

	crypto_onetimeauth_poly1305_update(&s->mac, ZEROS, (16 - s->len % 16) % 16);
	for (int i = 0; i < 8; i++) {
		lengths[i] = (uint8_t) (s->aad_len >> (8 * i));
		lengths[8 + i] = (uint8_t) (s->len >> (8 * i));
	}
	crypto_onetimeauth_poly1305_update(&s->mac, lengths, sizeof lengths);
	crypto_onetimeauth_poly1305_final(&s->mac, tag);
	sodium_memzero(s->subkey, sizeof s->subkey);
	sodium_memzero(s->block, sizeof s->block);
}

/* the next input blob (0), None (1), or -1 */
static int next_chunk(conn *c, uint8_t **data, size_t *len)
{
	switch (nr_read_kind(c)) {
	case NR_NONE:
		return 1;
	case NR_BLOB:
		return nr_read_blob_after_kind(c, data, len, MAX_DATA);
	default:
		return -1;
	}
}

static void serve_stream_encryption(conn *c, void *arg)
{
	(void) arg;
	header h;
	stream s;
	uint8_t tag[TAG_SIZE];

	if (read_header(c, &h, XNONCE_SIZE) != 0)
		goto done;
	stream_init(&s, &h);
	for (;;) {
		uint8_t *in;
		size_t n;
		int next = next_chunk(c, &in, &n);

		if (next < 0)
			goto done;
		if (next == 1)
			break;
		stream_xor(&s, in, in, n);
		crypto_onetimeauth_poly1305_update(&s.mac, in, n);
		s.len += n;
		next = nr_write_blob(c, in, n);
		free(in);
		if (next != 0)
			goto done;
	}
	stream_tag(&s, tag);
	if (nr_write_blob(c, tag, TAG_SIZE) == 0)
		nr_write_none(c);
done:
	clear_header(&h);
}

static void serve_stream_decryption(conn *c, void *arg)
{
	(void) arg;
	header h;
	stream s;
	uint8_t held[TAG_SIZE], tag[TAG_SIZE];
	size_t held_len = 0;

	if (read_header(c, &h, XNONCE_SIZE) != 0)
		goto done;
	stream_init(&s, &h);
	for (;;) {
		uint8_t *in, *joined;
		size_t n;
		int next = next_chunk(c, &in, &n);

		if (next < 0)
			goto done;
		if (next == 1)
			break;
		/* what came before, then this chunk; all but the last 16 bytes are cipher text */
		joined = malloc(held_len + n + 1);
		if (joined == NULL) {
			free(in);
			goto done;
		}
		memcpy(joined, held, held_len);
		memcpy(joined + held_len, in, n);
		free(in);
		n += held_len;
		held_len = n < TAG_SIZE ? n : TAG_SIZE;
		n -= held_len;
		memcpy(held, joined + n, held_len);
		crypto_onetimeauth_poly1305_update(&s.mac, joined, n);
		s.len += n;
		stream_xor(&s, joined, joined, n);
		next = n > 0 ? nr_write_blob(c, joined, n) : 0;
		sodium_memzero(joined, n);
		free(joined);
		if (next != 0)
			goto done;
	}
	stream_tag(&s, tag);
	if (held_len == TAG_SIZE && crypto_verify_16(tag, held) == 0)
		nr_write_none(c);
	else
		nr_write_integer(c, 1);
done:
	clear_header(&h);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024XChacha20_start_1encryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_xchacha20_encryption, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024XChacha20_start_1decryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_xchacha20_decryption, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024Chacha20_start_1encryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_chacha20_encryption, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024Chacha20_start_1decryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_chacha20_decryption, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024XChacha20_00024Stream_start_1encryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_stream_encryption, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Poly1305_00024XChacha20_00024Stream_start_1decryption_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return start_server(serve_stream_decryption, NULL, NULL);
}
