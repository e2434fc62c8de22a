/*
 * Pipe servers shared by libzeros_argon2 and libzstd_dick.
 *
 * A start_*_server JNI function makes two pipes and runs a serve function on its own thread. The
 * Kotlin side (d.pipes.Pipes) gets one handle: the fd it reads from in the low 32 bits, the fd it
 * writes to in the high 32 bits. Values travel Nairud-encoded (d/nairud/Nairud.kt): a kind byte,
 * then for integers a byte count and that many little-endian bytes, for blobs and strings a
 * length (a byte count, then that many little-endian bytes; a count of 0 is length 0) and the
 * data.
 */
#ifndef ZEROS_SERVER_H
#define ZEROS_SERVER_H

#include <stddef.h>
#include <stdint.h>

/* Nairud kinds: their ordinals in Nairud.Kind */
enum {
	NR_POSITIVE_INTEGER = 0,
	NR_NEGATIVE_INTEGER = 1,
	NR_F32 = 2,
	NR_F64 = 3,
	NR_BOOL = 4,
	NR_STRING = 5,
	NR_ARRAY = 6,
	NR_MAP = 7,
	NR_BLOB = 8,
	NR_NONE = 9,
};

/* Answered when a server cannot start: d.argon2.Error.Failed */
#define SERVER_FAILED ((int64_t) 0)

/* The server's ends of the two pipes, with a read buffer */
typedef struct {
	int in;
	int out;
	size_t pos;
	size_t len;
	uint8_t buf[16384];
} conn;

typedef void (*serve_fn)(conn *c, void *arg);

/*
 * Makes the pipes and runs serve(c, arg) on a new detached thread, which closes its ends and
 * calls free_arg(arg) (when not NULL) afterwards. Answers the handle, or SERVER_FAILED (and frees
 * arg) when the pipes or the thread cannot be made.
 */
int64_t start_server(serve_fn serve, void *arg, void (*free_arg)(void *));

/* Reads what is there (at most n bytes, at least 1); 0 at end of input, -1 on error */
long conn_read_some(conn *c, uint8_t *data, size_t n);
/* 1 when a byte can be read without blocking (buffered or pending), 0 when not, -1 on error */
int conn_readable(conn *c);
/* Reads exactly n bytes; 0 when done, -1 at end of input or on error */
int conn_read(conn *c, uint8_t *data, size_t n);
/* Writes all n bytes; 0 when done, -1 on error (for example when the caller closed its end) */
int conn_write(conn *c, const uint8_t *data, size_t n);

/* The next kind byte, or -1 at end of input */
int nr_read_kind(conn *c);
/*
 * Reads a blob whose kind byte has been read, into a new buffer (free it) of at most max bytes;
 * 0 when done, -1 on error or when it is longer than max.
 */
int nr_read_blob_after_kind(conn *c, uint8_t **data, size_t *len, size_t max);
/* Reads a blob (kind and all) as above */
int nr_read_blob(conn *c, uint8_t **data, size_t *len, size_t max);
/* Reads a blob of exactly len bytes into data */
int nr_read_blob_exact(conn *c, uint8_t *data, size_t len);
/* Reads a blob, or None (then *data is NULL and *len 0) */
int nr_read_blob_or_none(conn *c, uint8_t **data, size_t *len, size_t max);

int nr_write_blob(conn *c, const uint8_t *data, size_t len);
int nr_write_string(conn *c, const char *s);
int nr_write_integer(conn *c, int64_t n);
int nr_write_f64(conn *c, double d);
int nr_write_none(conn *c);

/*
 * The version numbers that a library answers: tools/native.sh reads them from the version file
 * that the Kotlin code reads (d/argon2/version, d/zstd/version) and passes them to gcc.
 */
#if !defined(VERSION_MAJOR) || !defined(VERSION_MINOR) || !defined(VERSION_PATCH)
#error "VERSION_MAJOR, VERSION_MINOR and VERSION_PATCH must be defined"
#endif

#endif
