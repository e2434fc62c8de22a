/*
 * d.argon2.Argon2 over libargon2 (RFC 9106, version 0x13).
 *
 * start_hash_server(variant, memory in KiB, passes, lanes, tag length): the variant is the
 * ordinal of Argon2 (DataDependent, DataIndependent, Hybrid), which is libargon2's Argon2_d,
 * Argon2_i, Argon2_id. The server reads password, salt (blobs), secret key, associated data
 * (blob or None each); writes progress as numbers from 0 to 1 (F64), then the tag (blob), or a
 * string with libargon2's error message when it fails. A None (or the end of input) from the
 * caller while it runs cancels: nothing more is written.
 *
 * libargon2 has no progress callback, so progress is read off its memory, which it takes from
 * the allocator given here: each pass writes every block, and the last block of each segment
 * (lane by slice) is written when that segment is done, so a change of its first word there is
 * one segment of one pass done. libargon2 cannot be stopped midway: a cancelled hash runs to its
 * end on the worker thread and its tag is dropped.
 */
#include "library.h"

#include <argon2.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* what a byte[] holds */
#define INPUT_MAX ((size_t) INT32_MAX)
/* bytes of a memory block (RFC 9106, 3.1) */
#define BLOCK_SIZE 1024
/* how often the memory is looked at and the caller's input polled, in milliseconds */
#define POLL_MS 20

typedef struct {
	argon2_type type;
	uint32_t memory_in_kib;
	uint32_t passes;
	uint32_t lanes;
	uint32_t tag_len;

	pthread_mutex_t lock;
	pthread_cond_t changed;
	/* set by the allocator, NULL again before libargon2 frees it */
	const uint8_t *memory;
	size_t blocks;
	int done;
	int result;
	argon2_context context;
} job;

/* the job that the allocator of this (worker) thread reports to */
static __thread job *current;

static int allocate(uint8_t **memory, size_t bytes)
{
	/* zeroed, so that a block written in the first pass shows */
	uint8_t *m = calloc(1, bytes);

	if (m == NULL)
		return ARGON2_MEMORY_ALLOCATION_ERROR;
	pthread_mutex_lock(&current->lock);
	current->memory = m;
	current->blocks = bytes / BLOCK_SIZE;
	pthread_mutex_unlock(&current->lock);
	*memory = m;
	return ARGON2_OK;
}

static void deallocate(uint8_t *memory, size_t bytes)
{
	(void) bytes;
	pthread_mutex_lock(&current->lock);
	current->memory = NULL;
	pthread_mutex_unlock(&current->lock);
	free(memory);
}

static void *work(void *arg)
{
	job *j = arg;
	int result;

	current = j;
	result = argon2_ctx(&j->context, j->type);
	pthread_mutex_lock(&j->lock);
	j->result = result;
	j->done = 1;
	pthread_cond_signal(&j->changed);
	pthread_mutex_unlock(&j->lock);
	return NULL;
}

/* segments (lanes times 4 slices) seen done so far; j->lock held */
static void look(job *j, uint64_t *last, uint64_t *seen)
{
	if (j->memory == NULL)
		return;

	size_t lane_length = j->blocks / j->lanes;
	size_t segment_length = lane_length / ARGON2_SYNC_POINTS;

	for (size_t lane = 0; lane < j->lanes; lane++)
		for (size_t slice = 0; slice < ARGON2_SYNC_POINTS; slice++) {
			size_t block = lane * lane_length + slice * segment_length + segment_length - 1;
			uint64_t word = __atomic_load_n((const uint64_t *) (j->memory + block * BLOCK_SIZE), __ATOMIC_RELAXED);
			uint64_t *was = &last[lane * ARGON2_SYNC_POINTS + slice];

			if (word != *was) {
				*was = word;
				(*seen)++;
			}
		}
}

/* 1 when the caller sent None or closed its end */
static int cancelled(conn *c)
{
	if (conn_readable(c) == 0)
		return 0;
	/* None, the end of input, or anything else the caller should not send now */
	return 1;
}

static void serve(conn *c, void *arg)
{
	job *j = arg;
	uint8_t *password = NULL, *salt = NULL, *secret = NULL, *data = NULL, *tag = NULL;
	size_t password_len, salt_len, secret_len, data_len;
	uint64_t *last = NULL, seen = 0;
	pthread_t worker;
	int stopped = 0;

	/* in the order Argon2.hash writes them */
	if (nr_read_blob(c, &password, &password_len, INPUT_MAX) != 0 || nr_read_blob(c, &salt, &salt_len, INPUT_MAX) != 0
			|| nr_read_blob_or_none(c, &secret, &secret_len, INPUT_MAX) != 0
			|| nr_read_blob_or_none(c, &data, &data_len, INPUT_MAX) != 0)
		goto done;
	tag = malloc(j->tag_len);
	last = calloc((size_t) j->lanes * ARGON2_SYNC_POINTS, sizeof(uint64_t));
	if (tag == NULL || last == NULL)
		goto done;

	j->context = (argon2_context) {
		.out = tag,
		.outlen = j->tag_len,
		.pwd = password,
		.pwdlen = (uint32_t) password_len,
		.salt = salt,
		.saltlen = (uint32_t) salt_len,
		.secret = secret,
		.secretlen = (uint32_t) secret_len,
		.ad = data,
		.adlen = (uint32_t) data_len,
		.t_cost = j->passes,
		.m_cost = j->memory_in_kib,
		.lanes = j->lanes,
		.threads = j->lanes,
		.version = ARGON2_VERSION_13,
		.allocate_cbk = allocate,
		.free_cbk = deallocate,
		.flags = ARGON2_DEFAULT_FLAGS,
	};
	if (pthread_create(&worker, NULL, work, j) != 0)
		goto done;

	double total = (double) j->lanes * ARGON2_SYNC_POINTS * j->passes, reported = 0;

	stopped = nr_write_f64(c, 0) != 0;
	pthread_mutex_lock(&j->lock);
	while (!j->done) {
		struct timespec until;

		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_nsec += POLL_MS * 1000000L;
		if (until.tv_nsec >= 1000000000L) {
			until.tv_sec++;
			until.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&j->changed, &j->lock, &until);
		if (stopped || j->done)
			continue;
		look(j, last, &seen);

		double progress = seen / total < 1 ? seen / total : 1;

		pthread_mutex_unlock(&j->lock);
		if (cancelled(c))
			stopped = 1;
		else if (progress > reported) {
			reported = progress;
			stopped = nr_write_f64(c, progress) != 0;
		}
		pthread_mutex_lock(&j->lock);
	}
	pthread_mutex_unlock(&j->lock);
	pthread_join(worker, NULL);

	if (!stopped && !cancelled(c)) {
		if (j->result == ARGON2_OK)
			nr_write_blob(c, tag, j->tag_len);
		else
			nr_write_string(c, argon2_error_message(j->result));
	}
done:
	if (tag != NULL)
		memset(tag, 0, j->tag_len);
	if (password != NULL)
		memset(password, 0, password_len);
	if (secret != NULL)
		memset(secret, 0, secret_len);
	free(tag);
	free(last);
	free(password);
	free(salt);
	free(secret);
	free(data);
}

static void free_job(void *arg)
{
	job *j = arg;

	pthread_cond_destroy(&j->changed);
	pthread_mutex_destroy(&j->lock);
	free(j);
}

JNIEXPORT jlong JNICALL Java_d_argon2_Argon2_start_1hash_1server(JNIEnv *env, jobject self,
	jbyte variant, jint memory_in_kib, jint passes, jint lanes, jint tag_len)
{
	(void) env, (void) self;
	job *j = calloc(1, sizeof(job));

	if (j == NULL)
		return SERVER_FAILED;
	j->type = (argon2_type) (uint8_t) variant;
	j->memory_in_kib = (uint32_t) memory_in_kib;
	j->passes = (uint32_t) passes;
	j->lanes = (uint32_t) lanes;
	j->tag_len = (uint32_t) tag_len;
	if (j->lanes == 0 || j->tag_len == 0 || (j->type != Argon2_d && j->type != Argon2_i && j->type != Argon2_id)) {
		free(j);
		return SERVER_FAILED;
	}
	pthread_mutex_init(&j->lock, NULL);
	pthread_cond_init(&j->changed, NULL);
	return start_server(serve, j, free_job);
}
