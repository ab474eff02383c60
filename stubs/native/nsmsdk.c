/* Stand-in for libnsmsdk (noise suppressor loaded by audio.nsm.audionsmsdk): no noise is
 * removed, audio is copied through. */
#include "passthrough.h"

JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_create(JNIEnv *env, jclass c, jint sampleRate)
{
	return new_handle();
}

JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_delete(JNIEnv *env, jclass c, jint h)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_process(JNIEnv *env, jclass c, jint h,
		jbyteArray in, jbyteArray out, jint len)
{
	return copy_through(env, in, out, len);
}
