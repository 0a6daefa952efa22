/*
 * Stand-in for the native FTDI library behind com.brivetor.jpos.JFTD2XXX. It drives no device:
 * get_bit_mode returns the mask of the last set_bit_mode, shared by the whole process.
 */
#include <jni.h>

static jchar bitMode;

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_JFTD2XXX_init(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_JFTD2XXX_uninit(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brivetor_jpos_JFTD2XXX_set_1bit_1mode(JNIEnv *env, jobject self,
		jchar mask, jchar mode)
{
	bitMode = mask;
}

JNIEXPORT jchar JNICALL Java_com_brivetor_jpos_JFTD2XXX_get_1bit_1mode(JNIEnv *env, jobject self)
{
	return bitMode;
}
