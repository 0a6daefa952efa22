/*
 * Stand-in for the native CP210x GPIO library behind com.brivetor.jpos.JCP210XX. It drives no
 * device: one 16-bit latch for the whole process, which writePortWORD(mask, value) sets in the
 * masked bits and readPortWORD returns.
 */
#include <jni.h>

static jshort latch;

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_JCP210XX_init(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_JCP210XX_uninit(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jshort JNICALL Java_com_brivetor_jpos_JCP210XX_readPortWORD(JNIEnv *env, jobject self)
{
	return latch;
}

JNIEXPORT void JNICALL Java_com_brivetor_jpos_JCP210XX_writePortWORD(JNIEnv *env, jobject self,
		jshort mask, jshort value)
{
	latch = (jshort) ((latch & ~mask) | (value & mask));
}
