/* Stand-in for libaecmsdk (echo canceller loaded by audio.aecm.audioaecmsdk): no echo is
 * removed, near-end audio is copied through. */
#include "passthrough.h"

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_test(JNIEnv *env, jclass c, jstring s)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_create(JNIEnv *env, jclass c, jint sampleRate,
		jint channels, jstring cfg, jint delay, jint bufSize, jint sleepflag)
{
	return new_handle();
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_delete(JNIEnv *env, jclass c, jint h)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_farend(JNIEnv *env, jclass c, jint h,
		jbyteArray far, jint len)
{
	return len;
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_nearend(JNIEnv *env, jclass c, jint h,
		jbyteArray in, jbyteArray out, jint len, jint isfarendon)
{
	return copy_through(env, in, out, len);
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getdelay(JNIEnv *env, jclass c, jint h)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getstate(JNIEnv *env, jclass c, jint h)
{
	return 0;
}

/* Far-end slots free: always room, so playback never waits. */
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getfreesize(JNIEnv *env, jclass c, jint h)
{
	return 100;
}
