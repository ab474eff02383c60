/* Stand-in for libagcsdk (gain control loaded by audio.agc.audioagcsdk): the gain stays as it
 * is, audio is copied through. */
#include "passthrough.h"

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_create(JNIEnv *env, jclass c, jint sampleRate,
		jint channels, jint targetLevel, jint gain)
{
	return new_handle();
}

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_delete(JNIEnv *env, jclass c, jint h)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_process(JNIEnv *env, jclass c, jint h,
		jbyteArray in, jbyteArray out, jint len, jint level)
{
	return copy_through(env, in, out, len);
}

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_addnearend(JNIEnv *env, jclass c, jint h,
		jbyteArray in, jint len)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_addfarend(JNIEnv *env, jclass c, jint h,
		jbyteArray out, jint len)
{
	return 0;
}
