/* libzeros_argon2: loading and the version that d.argon2.Argon2 answers */
#include "library.h"

#include <sodium.h>

JavaVM *zeros_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) reserved;
	zeros_vm = vm;
	/* libsodium: 0 when set up now, 1 when it was already */
	if (sodium_init() < 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_d_argon2_Argon2_version_1major(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_MAJOR;
}

JNIEXPORT jlong JNICALL Java_d_argon2_Argon2_version_1minor(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_MINOR;
}

JNIEXPORT jlong JNICALL Java_d_argon2_Argon2_version_1patch(JNIEnv *env, jclass cls)
{
	(void) env, (void) cls;
	return VERSION_PATCH;
}
