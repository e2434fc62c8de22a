/* Pipe servers and Nairud reading and writing; see server.h. */
#define _GNU_SOURCE
#include "server.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/uio.h>
#include <unistd.h>

typedef struct {
	serve_fn serve;
	void *arg;
	void (*free_arg)(void *);
	conn *c;
} job;

static void *run(void *p)
{
	job *j = p;

	/*
	 * A write to a pipe that the caller has closed gives EPIPE here; SIGPIPE, which is sent to
	 * the writing thread, stays blocked on it (the mask was set before the thread was made).
	 */
	j->serve(j->c, j->arg);

	close(j->c->in);
	close(j->c->out);
	if (j->free_arg != NULL)
		j->free_arg(j->arg);
	free(j->c);
	free(j);
	return NULL;
}

int64_t start_server(serve_fn serve, void *arg, void (*free_arg)(void *))
{
	/* to_caller: the server writes, the caller reads; from_caller: the other way */
	int to_caller[2] = {-1, -1}, from_caller[2] = {-1, -1};
	job *j = calloc(1, sizeof(job));
	conn *c = calloc(1, sizeof(conn));

	if (j == NULL || c == NULL)
		goto failed;
	if (pipe2(to_caller, O_CLOEXEC) != 0)
		goto failed;
	if (pipe2(from_caller, O_CLOEXEC) != 0)
		goto failed;

	c->in = from_caller[0];
	c->out = to_caller[1];
	j->serve = serve;
	j->arg = arg;
	j->free_arg = free_arg;
	j->c = c;

	pthread_attr_t attr;
	sigset_t pipe_signal, old;
	pthread_t thread;
	int made;

	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	sigemptyset(&pipe_signal);
	sigaddset(&pipe_signal, SIGPIPE);
	/* the new thread inherits this mask: SIGPIPE blocked, nothing else changed */
	pthread_sigmask(SIG_BLOCK, &pipe_signal, &old);
	made = pthread_create(&thread, &attr, run, j);
	pthread_sigmask(SIG_SETMASK, &old, NULL);
	pthread_attr_destroy(&attr);
	if (made != 0)
		goto failed;

	return (int64_t) ((uint64_t) (uint32_t) to_caller[0] | ((uint64_t) (uint32_t) from_caller[1] << 32));

failed:
	for (int i = 0; i < 2; i++) {
		if (to_caller[i] >= 0)
			close(to_caller[i]);
		if (from_caller[i] >= 0)
			close(from_caller[i]);
	}
	free(c);
	free(j);
	if (free_arg != NULL)
		free_arg(arg);
	return SERVER_FAILED;
}

static int fill(conn *c)
{
	ssize_t n;

	do
		n = read(c->in, c->buf, sizeof c->buf);
	while (n < 0 && errno == EINTR);
	if (n <= 0)
		return (int) n;
	c->pos = 0;
	c->len = (size_t) n;
	return 1;
}

long conn_read_some(conn *c, uint8_t *data, size_t n)
{
	if (c->pos == c->len) {
		int filled = fill(c);
		if (filled <= 0)
			return filled;
	}
	size_t k = c->len - c->pos < n ? c->len - c->pos : n;
	memcpy(data, c->buf + c->pos, k);
	c->pos += k;
	return (long) k;
}

int conn_readable(conn *c)
{
	if (c->pos < c->len)
		return 1;

	struct pollfd p = {.fd = c->in, .events = POLLIN};
	int n;

	do
		n = poll(&p, 1, 0);
	while (n < 0 && errno == EINTR);
	if (n < 0)
		return -1;
	/* end of input (POLLHUP) counts as readable: the read then answers it */
	return n > 0 ? 1 : 0;
}

int conn_read(conn *c, uint8_t *data, size_t n)
{
	while (n > 0) {
		long k = conn_read_some(c, data, n);
		if (k <= 0)
			return -1;
		data += k;
		n -= (size_t) k;
	}
	return 0;
}

static int write_all(int fd, const struct iovec *parts, int count)
{
	struct iovec v[2];

	memcpy(v, parts, sizeof(struct iovec) * (size_t) count);
	for (int i = 0; i < count;) {
		if (v[i].iov_len == 0) {
			i++;
			continue;
		}
		ssize_t n = writev(fd, v + i, count - i);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return -1;
		}
		while (n > 0) {
			size_t k = (size_t) n < v[i].iov_len ? (size_t) n : v[i].iov_len;
			v[i].iov_base = (uint8_t *) v[i].iov_base + k;
			v[i].iov_len -= k;
			n -= (ssize_t) k;
			if (v[i].iov_len == 0)
				i++;
		}
	}
	return 0;
}

int conn_write(conn *c, const uint8_t *data, size_t n)
{
	struct iovec v = {.iov_base = (void *) data, .iov_len = n};
	return write_all(c->out, &v, 1);
}

int nr_read_kind(conn *c)
{
	uint8_t kind;
	return conn_read(c, &kind, 1) == 0 ? kind : -1;
}

/* A length as Nairud's decode_len reads it: 0, or [1, 2^31) */
static int read_len(conn *c, size_t *len)
{
	uint8_t count, bytes[8];
	uint64_t n = 0;

	if (conn_read(c, &count, 1) != 0 || count > 8 || conn_read(c, bytes, count) != 0)
		return -1;
	for (int i = count - 1; i >= 0; i--)
		n = n << 8 | bytes[i];
	if (count > 0 && (n < 1 || n > INT32_MAX))
		return -1;
	*len = (size_t) n;
	return 0;
}

int nr_read_blob_after_kind(conn *c, uint8_t **data, size_t *len, size_t max)
{
	size_t n;

	if (read_len(c, &n) != 0 || n > max)
		return -1;
	/* one byte more, so that an empty blob still has a buffer to free */
	uint8_t *buffer = malloc(n + 1);
	if (buffer == NULL)
		return -1;
	if (conn_read(c, buffer, n) != 0) {
		free(buffer);
		return -1;
	}
	*data = buffer;
	*len = n;
	return 0;
}

int nr_read_blob(conn *c, uint8_t **data, size_t *len, size_t max)
{
	if (nr_read_kind(c) != NR_BLOB)
		return -1;
	return nr_read_blob_after_kind(c, data, len, max);
}

int nr_read_blob_exact(conn *c, uint8_t *data, size_t len)
{
	size_t n;

	if (nr_read_kind(c) != NR_BLOB || read_len(c, &n) != 0 || n != len)
		return -1;
	return conn_read(c, data, len);
}

int nr_read_blob_or_none(conn *c, uint8_t **data, size_t *len, size_t max)
{
	switch (nr_read_kind(c)) {
	case NR_NONE:
		*data = NULL;
		*len = 0;
		return 0;
	case NR_BLOB:
		return nr_read_blob_after_kind(c, data, len, max);
	default:
		return -1;
	}
}

/* kind byte, byte count, length: as Nairud's encode_len writes it */
static size_t blob_header(uint8_t kind, size_t len, uint8_t header[6])
{
	uint8_t count = 0;

	header[0] = kind;
	for (size_t n = len; n > 0; n >>= 8)
		header[2 + count++] = (uint8_t) n;
	header[1] = count;
	return 2u + count;
}

int nr_write_blob(conn *c, const uint8_t *data, size_t len)
{
	uint8_t header[6];
	struct iovec v[2] = {
		{.iov_base = header, .iov_len = blob_header(NR_BLOB, len, header)},
		{.iov_base = (void *) data, .iov_len = len},
	};
	return write_all(c->out, v, 2);
}

int nr_write_string(conn *c, const char *s)
{
	uint8_t header[6];
	size_t len = strlen(s);
	struct iovec v[2] = {
		{.iov_base = header, .iov_len = blob_header(NR_STRING, len, header)},
		{.iov_base = (void *) s, .iov_len = len},
	};
	return write_all(c->out, v, 2);
}

int nr_write_integer(conn *c, int64_t n)
{
	uint8_t out[10];
	uint8_t filler = n < 0 ? 0xFF : 0x00;
	uint64_t u = (uint64_t) n;
	int count = 0;

	/* the little-endian bytes up to the last one that is not the sign's filler */
	for (int i = 0; i < 8; i++) {
		out[2 + i] = (uint8_t) (u >> (8 * i));
		if (out[2 + i] != filler)
			count = i + 1;
	}
	out[0] = n < 0 ? NR_NEGATIVE_INTEGER : NR_POSITIVE_INTEGER;
	out[1] = (uint8_t) count;
	return conn_write(c, out, 2u + (size_t) count);
}

int nr_write_f64(conn *c, double d)
{
	uint8_t out[9];
	uint64_t u;

	memcpy(&u, &d, sizeof u);
	out[0] = NR_F64;
	for (int i = 0; i < 8; i++)
		out[1 + i] = (uint8_t) (u >> (8 * i));
	return conn_write(c, out, sizeof out);
}

int nr_write_none(conn *c)
{
	uint8_t none = NR_NONE;
	return conn_write(c, &none, 1);
}
