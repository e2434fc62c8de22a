/*
 * libzstd_dick: codec.zstd.Zstd over libzstd.
 *
 * Compression server: reads raw bytes until the caller closes its end, writes the raw zstd frame
 * and closes. Decompression server: reads a raw zstd stream until the caller closes its end,
 * writes the decoded bytes as blobs, then None; on a zstd error (also a stream that ends inside a
 * frame) it writes the error code as an integer instead of None, and reads the rest of the input
 * so that the caller's writing ends normally.
 */
#include "../common/server.h"

#include <jni.h>
#include <stdlib.h>
#include <zstd.h>
#include <zstd_errors.h>

static void serve_compression(conn *c, void *arg)
{
	ZSTD_CCtx *context = arg;
	size_t in_size = ZSTD_CStreamInSize(), out_size = ZSTD_CStreamOutSize();
	uint8_t *in = malloc(in_size), *out = malloc(out_size);

	if (in == NULL || out == NULL)
		goto done;
	for (;;) {
		long n = conn_read_some(c, in, in_size);
		if (n < 0)
			goto done;

		/* the end of input ends the frame */
		ZSTD_EndDirective mode = n == 0 ? ZSTD_e_end : ZSTD_e_continue;
		ZSTD_inBuffer input = {.src = in, .size = (size_t) n, .pos = 0};
		size_t left;

		do {
			ZSTD_outBuffer output = {.dst = out, .size = out_size, .pos = 0};

			left = ZSTD_compressStream2(context, &output, &input, mode);
			if (ZSTD_isError(left) || conn_write(c, out, output.pos) != 0)
				goto done;
		} while (mode == ZSTD_e_end ? left != 0 : input.pos < input.size);
		if (n == 0)
			break;
	}
done:
	free(in);
	free(out);
}

static void drain(conn *c, uint8_t *buffer, size_t size)
{
	while (conn_read_some(c, buffer, size) > 0)
		;
}

static void serve_decompression(conn *c, void *arg)
{
	ZSTD_DCtx *context = arg;
	size_t in_size = ZSTD_DStreamInSize(), out_size = ZSTD_DStreamOutSize();
	uint8_t *in = malloc(in_size), *out = malloc(out_size);
	/* 0 when the last frame is complete */
	size_t hint = 0;

	if (in == NULL || out == NULL)
		goto done;
	for (;;) {
		long n = conn_read_some(c, in, in_size);
		if (n < 0)
			goto done;
		if (n == 0)
			break;

		ZSTD_inBuffer input = {.src = in, .size = (size_t) n, .pos = 0};

		while (input.pos < input.size) {
			ZSTD_outBuffer output = {.dst = out, .size = out_size, .pos = 0};

			hint = ZSTD_decompressStream(context, &output, &input);
			if (ZSTD_isError(hint)) {
				if (nr_write_integer(c, ZSTD_getErrorCode(hint)) == 0)
					drain(c, in, in_size);
				goto done;
			}
			if (output.pos > 0 && nr_write_blob(c, out, output.pos) != 0)
				goto done;
		}
	}
	/* what is still held back once all the input is in */
	for (;;) {
		ZSTD_inBuffer input = {.src = in, .size = 0, .pos = 0};
		ZSTD_outBuffer output = {.dst = out, .size = out_size, .pos = 0};

		if (hint == 0)
			break;
		hint = ZSTD_decompressStream(context, &output, &input);
		if (ZSTD_isError(hint)) {
			nr_write_integer(c, ZSTD_getErrorCode(hint));
			goto done;
		}
		if (output.pos == 0) {
			/* a frame that the input left unfinished */
			nr_write_integer(c, ZSTD_error_srcSize_wrong);
			goto done;
		}
		if (nr_write_blob(c, out, output.pos) != 0)
			goto done;
	}
	nr_write_none(c);
done:
	free(in);
	free(out);
}

static void free_cctx(void *arg)
{
	ZSTD_freeCCtx(arg);
}

static void free_dctx(void *arg)
{
	ZSTD_freeDCtx(arg);
}

JNIEXPORT jlong JNICALL Java_codec_zstd_Zstd_start_1compression_1server(JNIEnv *env, jclass cls, jbyte level)
{
	(void) env, (void) cls;
	ZSTD_CCtx *context = ZSTD_createCCtx();

	if (context == NULL)
		return SERVER_FAILED;
	if (ZSTD_isError(ZSTD_CCtx_setParameter(context, ZSTD_c_compressionLevel, level))) {
		ZSTD_freeCCtx(context);
		return SERVER_FAILED;
	}
	return start_server(serve_compression, context, free_cctx);
}

JNIEXPORT jlong JNICALL Java_codec_zstd_Zstd_start_1decompression_1server(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	ZSTD_DCtx *context = ZSTD_createDCtx();

	if (context == NULL)
		return SERVER_FAILED;
	return start_server(serve_decompression, context, free_dctx);
}

JNIEXPORT jlong JNICALL Java_codec_zstd_Zstd_version_1major(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_MAJOR;
}

JNIEXPORT jlong JNICALL Java_codec_zstd_Zstd_version_1minor(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_MINOR;
}

JNIEXPORT jlong JNICALL Java_codec_zstd_Zstd_version_1patch(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_PATCH;
}
