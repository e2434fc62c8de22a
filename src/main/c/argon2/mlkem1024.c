/*
 * d.argon2.MlKem1024 (FIPS 203, ML-KEM-1024). No C library of it is packaged here, so the server
 * thread attaches to the JVM and hands the work on to Bouncy Castle's ML-KEM
 * (org.bouncycastle.pqc.crypto.mlkem), which the app carries anyway.
 *
 * Encapsulation server: reads the public key (blob, 1568 bytes), writes the cipher text (blob,
 * 1568 bytes), then the shared secret (blob, 32 bytes).
 * Decapsulation server: reads the private key (blob, 3168 bytes), then the cipher text (blob, 1568
 * bytes), writes the shared secret (blob, 32 bytes).
 * On bad input or a failure the server writes nothing more and closes its ends.
 */
#include "library.h"

#include <stdlib.h>
#include <string.h>

#define PUBLIC_KEY_SIZE 1568
#define CIPHER_TEXT_SIZE 1568
#define SHARED_SECRET_SIZE 32
#define PRIVATE_KEY_SIZE 3168

#define MLKEM "org/bouncycastle/pqc/crypto/mlkem/"
#define PARAMETERS_SIG "L" MLKEM "MLKEMParameters;"

/*
 * The classes are looked up by the start function, on the caller's thread, so that they come
 * from the class loader of d.argon2.MlKem1024; a thread attached from native code would see only
 * the system class loader.
 */
typedef struct {
	jclass parameters;
	jclass public_key;
	jclass private_key;
	jclass generator;
	jclass extractor;
	jclass random;
} kem;

static const char *const CLASS_NAMES[] = {
	MLKEM "MLKEMParameters",
	MLKEM "MLKEMPublicKeyParameters",
	MLKEM "MLKEMPrivateKeyParameters",
	MLKEM "MLKEMGenerator",
	MLKEM "MLKEMExtractor",
	"java/security/SecureRandom",
};

#define CLASS_COUNT (sizeof CLASS_NAMES / sizeof CLASS_NAMES[0])

static jclass *classes(kem *k)
{
	return &k->parameters;
}

static void free_kem(JNIEnv *env, kem *k)
{
	for (size_t i = 0; i < CLASS_COUNT; i++)
		if (classes(k)[i] != NULL)
			(*env)->DeleteGlobalRef(env, classes(k)[i]);
	free(k);
}

static kem *new_kem(JNIEnv *env)
{
	kem *k = calloc(1, sizeof(kem));

	if (k == NULL)
		return NULL;
	for (size_t i = 0; i < CLASS_COUNT; i++) {
		jclass local = (*env)->FindClass(env, CLASS_NAMES[i]);
		if (local == NULL) {
			(*env)->ExceptionClear(env);
			free_kem(env, k);
			return NULL;
		}
		classes(k)[i] = (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
	}
	return k;
}

/* any pending Java exception ends the exchange */
#define CHECK(env, value) \
	do { \
		if ((*(env))->ExceptionCheck(env) || (value) == NULL) { \
			(*(env))->ExceptionClear(env); \
			goto done; \
		} \
	} while (0)

static jbyteArray to_array(JNIEnv *env, const uint8_t *data, size_t len)
{
	jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
	return array;
}

/* copies a byte[] of exactly len bytes out; 0 when done */
static int from_array(JNIEnv *env, jbyteArray array, uint8_t *data, size_t len)
{
	if (array == NULL || (*env)->GetArrayLength(env, array) != (jsize) len)
		return -1;
	(*env)->GetByteArrayRegion(env, array, 0, (jsize) len, (jbyte *) data);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject parameters(JNIEnv *env, kem *k)
{
	jfieldID field = (*env)->GetStaticFieldID(env, k->parameters, "ml_kem_1024", PARAMETERS_SIG);
	return field == NULL ? NULL : (*env)->GetStaticObjectField(env, k->parameters, field);
}

static void encapsulate(JNIEnv *env, conn *c, kem *k)
{
	uint8_t public_key[PUBLIC_KEY_SIZE], cipher_text[CIPHER_TEXT_SIZE], secret[SHARED_SECRET_SIZE];

	if (nr_read_blob_exact(c, public_key, sizeof public_key) != 0)
		return;

	jobject params = parameters(env, k);
	CHECK(env, params);
	jbyteArray public_array = to_array(env, public_key, sizeof public_key);
	CHECK(env, public_array);
	jmethodID public_init = (*env)->GetMethodID(env, k->public_key, "<init>", "(" PARAMETERS_SIG "[B)V");
	CHECK(env, public_init);
	jobject key = (*env)->NewObject(env, k->public_key, public_init, params, public_array);
	CHECK(env, key);
	jmethodID random_init = (*env)->GetMethodID(env, k->random, "<init>", "()V");
	CHECK(env, random_init);
	jobject random = (*env)->NewObject(env, k->random, random_init);
	CHECK(env, random);
	jmethodID generator_init = (*env)->GetMethodID(env, k->generator, "<init>", "(Ljava/security/SecureRandom;)V");
	CHECK(env, generator_init);
	jobject generator = (*env)->NewObject(env, k->generator, generator_init, random);
	CHECK(env, generator);
	jmethodID generate = (*env)->GetMethodID(env, k->generator, "generateEncapsulated",
		"(Lorg/bouncycastle/crypto/params/AsymmetricKeyParameter;)Lorg/bouncycastle/crypto/SecretWithEncapsulation;");
	CHECK(env, generate);
	jobject encapsulated = (*env)->CallObjectMethod(env, generator, generate, key);
	CHECK(env, encapsulated);
	jclass encapsulated_class = (*env)->GetObjectClass(env, encapsulated);
	jmethodID get_secret = (*env)->GetMethodID(env, encapsulated_class, "getSecret", "()[B");
	CHECK(env, get_secret);
	jmethodID get_encapsulation = (*env)->GetMethodID(env, encapsulated_class, "getEncapsulation", "()[B");
	CHECK(env, get_encapsulation);
	jbyteArray secret_array = (*env)->CallObjectMethod(env, encapsulated, get_secret);
	CHECK(env, secret_array);
	jbyteArray cipher_array = (*env)->CallObjectMethod(env, encapsulated, get_encapsulation);
	CHECK(env, cipher_array);
	if (from_array(env, cipher_array, cipher_text, sizeof cipher_text) != 0
			|| from_array(env, secret_array, secret, sizeof secret) != 0)
		goto done;

	/* the cipher text first, then the shared secret, as MlKem1024.encapsulate reads them */
	if (nr_write_blob(c, cipher_text, sizeof cipher_text) == 0)
		nr_write_blob(c, secret, sizeof secret);

	jmethodID destroy = (*env)->GetMethodID(env, encapsulated_class, "destroy", "()V");
	CHECK(env, destroy);
	(*env)->CallVoidMethod(env, encapsulated, destroy);
	(*env)->ExceptionClear(env);
done:
	memset(secret, 0, sizeof secret);
}

static void decapsulate(JNIEnv *env, conn *c, kem *k)
{
	uint8_t *private_key = malloc(PRIVATE_KEY_SIZE);
	uint8_t cipher_text[CIPHER_TEXT_SIZE], secret[SHARED_SECRET_SIZE];

	if (private_key == NULL)
		return;
	/* the private key first, then the cipher text, as MlKem1024.decapsulate writes them */
	if (nr_read_blob_exact(c, private_key, PRIVATE_KEY_SIZE) != 0
			|| nr_read_blob_exact(c, cipher_text, sizeof cipher_text) != 0)
		goto done;

	jobject params = parameters(env, k);
	CHECK(env, params);
	jbyteArray private_array = to_array(env, private_key, PRIVATE_KEY_SIZE);
	CHECK(env, private_array);
	jmethodID private_init = (*env)->GetMethodID(env, k->private_key, "<init>", "(" PARAMETERS_SIG "[B)V");
	CHECK(env, private_init);
	jobject key = (*env)->NewObject(env, k->private_key, private_init, params, private_array);
	CHECK(env, key);
	jmethodID extractor_init = (*env)->GetMethodID(env, k->extractor, "<init>", "(L" MLKEM "MLKEMPrivateKeyParameters;)V");
	CHECK(env, extractor_init);
	jobject extractor = (*env)->NewObject(env, k->extractor, extractor_init, key);
	CHECK(env, extractor);
	jmethodID extract = (*env)->GetMethodID(env, k->extractor, "extractSecret", "([B)[B");
	CHECK(env, extract);
	jbyteArray cipher_array = to_array(env, cipher_text, sizeof cipher_text);
	CHECK(env, cipher_array);
	/* a cipher text that was changed gives another secret (implicit rejection, FIPS 203) */
	jbyteArray secret_array = (*env)->CallObjectMethod(env, extractor, extract, cipher_array);
	CHECK(env, secret_array);
	if (from_array(env, secret_array, secret, sizeof secret) == 0)
		nr_write_blob(c, secret, sizeof secret);
	memset(secret, 0, sizeof secret);
done:
	memset(private_key, 0, PRIVATE_KEY_SIZE);
	free(private_key);
}

typedef struct {
	kem *k;
	int decapsulating;
} job;

static void serve(conn *c, void *arg)
{
	job *j = arg;
	JNIEnv *env;
	JavaVMAttachArgs attach = {.version = JNI_VERSION_1_6, .name = "ml-kem-1024", .group = NULL};

	if ((*zeros_vm)->AttachCurrentThreadAsDaemon(zeros_vm, (void **) &env, &attach) != JNI_OK) {
		/* the global references then stay: there is no JNIEnv here to drop them with */
		free(j);
		return;
	}
	if ((*env)->PushLocalFrame(env, 32) == 0) {
		if (j->decapsulating)
			decapsulate(env, c, j->k);
		else
			encapsulate(env, c, j->k);
		(*env)->PopLocalFrame(env, NULL);
	}
	(*env)->ExceptionClear(env);
	free_kem(env, j->k);
	free(j);
	(*zeros_vm)->DetachCurrentThread(zeros_vm);
}

static jlong start(JNIEnv *env, int decapsulating)
{
	kem *k = new_kem(env);
	job *j = k != NULL ? malloc(sizeof(job)) : NULL;

	if (j == NULL) {
		if (k != NULL)
			free_kem(env, k);
		return SERVER_FAILED;
	}
	j->k = k;
	j->decapsulating = decapsulating;

	jlong handle = start_server(serve, j, NULL);
	if (handle == SERVER_FAILED) {
		free_kem(env, k);
		free(j);
	}
	return handle;
}

JNIEXPORT jlong JNICALL Java_d_argon2_MlKem1024_start_1encapsulation_1server(JNIEnv *env, jclass cls)
{
	(void) cls;
	return start(env, 0);
}

JNIEXPORT jlong JNICALL Java_d_argon2_MlKem1024_start_1decapsulation_1server(JNIEnv *env, jclass cls)
{
	(void) cls;
	return start(env, 1);
}
