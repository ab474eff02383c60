/* Shared by the stand-ins for the native audio libraries: handles and the plain copy of audio. */
#include <jni.h>

static int next_handle = 0;

static jint new_handle(void)
{
	return ++next_handle;
}

/* Copies len bytes of in to out (clamped to both arrays). */
static jint copy_through(JNIEnv *env, jbyteArray in, jbyteArray out, jint len)
{
	jsize n;
	jbyte *data;

	if (in == NULL || out == NULL || len <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, in);
	if (n > (*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	if (len < n)
		n = len;
	data = (*env)->GetByteArrayElements(env, in, NULL);
	(*env)->SetByteArrayRegion(env, out, 0, n, data);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return n;
}
